/*
 * Robolectric tests of the util helpers. They cover splitting a time range into local calendar
 * days, parsing the server's time strings with their zone offset, and the stored-version check
 * that decides whether an upgrade is pending.
 */
package com.belsanor.mobile.tvbox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belsanor.mobile.tvbox.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void rangeWeekdaysGiveOneEntryForEachLocalDay() {
		// From 22:00 on 30 December to 01:00 on 1 January in the default zone, the range touches
		// three local days: the 30th, the 31st and the 1st.
		final long begin = new GregorianCalendar(2026, Calendar.DECEMBER, 30, 22, 0).getTimeInMillis();
		final long end = new GregorianCalendar(2027, Calendar.JANUARY, 1, 1, 0).getTimeInMillis();
		final UIUtils.RangeWeekday[] days = UIUtils.getRangeWeekdays(begin, end);
		assertEquals(3, days.length);
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 30).getTimeInMillis(), days[0].startMillis);
		// Days abut: each one ends a millisecond before the next one starts.
		assertEquals(days[1].startMillis - 1, days[0].endMillis);
		assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 1).getTimeInMillis(), days[2].startMillis);
		assertTrue(days[2].endMillis >= end);

		// A one-minute range inside a single day gives one entry.
		assertEquals(1, UIUtils.getRangeWeekdays(begin, begin + 60000).length);
		// No programmes stored: the range reads 0 to 0.
		assertEquals(0, UIUtils.getRangeWeekdays(0, 0).length);
	}

	@Test
	public void parseTimeReadsTheServersFormatWithItsZone() throws Exception {
		// 19:30 at +0300 and 16:30 at +0000 are the same instant, so both strings parse to one
		// value.
		assertEquals(1797093000000L, ParserUtils.parseTime("20261212193000 +0300"));
		assertEquals(1797093000000L, ParserUtils.parseTime("20261212163000 +0000"));
		try {
			ParserUtils.parseTime("2026-12-12 19:30");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void upgradeShowsUntilThisVersionIsStored() {
		final Context context = RuntimeEnvironment.getApplication();
		assertTrue(UpgradeHelper.hasUpgrade(context));
		UpgradeHelper.setUpgraded(context);
		assertFalse(UpgradeHelper.hasUpgrade(context));
		// Storing a different installed version, here "9", makes the upgrade pending again.
		PreferenceUtils.putString(context, R.string.pref_key_installed_version, "9");
		assertTrue(UpgradeHelper.hasUpgrade(context));
	}
}
