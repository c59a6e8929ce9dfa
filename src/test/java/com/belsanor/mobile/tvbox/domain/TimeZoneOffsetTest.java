/*
 * Checks that TimeZoneOffset offers, for a given device offset, the hour shifts that reach every
 * zone from GMT-11 to GMT+13, and labels each shift with the zone it reaches.
 */
package com.belsanor.mobile.tvbox.domain;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneOffsetTest {

	@Test
	public void offsetsLeadToGmtMinus11ThroughPlus13EastAndWestOfGmt() {
		final Context context = RuntimeEnvironment.getApplication();
		// West of GMT (-5): shifts -6..18; east (+3): shifts -14..10.
		final CharSequence[] west = TimeZoneOffset.getValues(-5);
		final CharSequence[] east = TimeZoneOffset.getValues(3);
		// Each array has 25 entries, one per zone. For -5 the first is -11 - (-5) = -6 and the
		// last is 13 - (-5) = 18, so zero falls at index 6.
		assertEquals(Arrays.asList("-6", "-5", "0", "18"), Arrays.asList(west[0], west[1], west[6], west[24]));
		assertEquals(Arrays.asList("-14", "-13", "0", "10"), Arrays.asList(east[0], east[1], east[14], east[24]));
		final CharSequence[] labels = TimeZoneOffset.getLabels(context, -5);
		assertEquals(Arrays.asList("-6 h (GMT-11)", "No shift", "+18 h (GMT+13)"),
				Arrays.asList(labels[0], labels[6], labels[24]));
	}
}
