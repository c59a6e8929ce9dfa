/*
 * Builds the 25 hour-offset choices for a time-shift setting. Each choice pairs a shift relative
 * to the current zone with a label taken from string resources. Methods without a currentOffset
 * argument use the default zone's raw offset in whole hours, which ignores daylight saving.
 * Integer division truncates, so +5:30 becomes 5. getValues and getLabels both walk getOffsets in
 * the same order, so their arrays line up index by index with getTimeZoneOffsets.
 */
package com.belsanor.mobile.tvbox.domain;

import android.content.Context;

import com.belsanor.mobile.tvbox.R;

import java.util.TimeZone;

public class TimeZoneOffset {

	private final int    value;
	private final String label;

	public TimeZoneOffset(Context context, int value, int currentOffset) {
		this.value = value;
		this.label = buildLabel(context, value, currentOffset);
	}

	public TimeZoneOffset(Context context, String value, int currentOffset) {
		// A null string means no shift (0). A string that is not a number makes Integer.valueOf
		// throw NumberFormatException.
		this(context, value == null ? 0 : Integer.valueOf(value), currentOffset);
	}

	public TimeZoneOffset(Context context, int value) {
		this(context, value, TimeZone.getDefault().getRawOffset() / 3600000);
	}

	public TimeZoneOffset(Context context, String value) {
		this(context, value == null ? 0 : Integer.valueOf(value));
	}

	public String getLabel() {
		return this.label;
	}

	public int getShift() {
		return this.value;
	}

	@Override
	public String toString() {
		return this.label;
	}


	public static TimeZoneOffset[] getTimeZoneOffsets(Context context, int currentOffset) {
		// The size 25 matches the length of the array from getOffsets, so every slot is filled.
		final TimeZoneOffset[] result = new TimeZoneOffset[25];
		final int[] offsets = getOffsets(currentOffset);
		for (int i = 0; i < offsets.length; i++) {
			result[i] = new TimeZoneOffset(context, offsets[i], currentOffset);
		}
		return result;
	}

	public static TimeZoneOffset[] getTimeZoneOffsets(Context context) {
		int currentOffset = TimeZone.getDefault().getRawOffset() / 3600000;
		return getTimeZoneOffsets(context, currentOffset);
	}

	public static CharSequence[] getValues(int currentOffset) {
		final CharSequence[] result = new CharSequence[25];
		final int[] offsets = getOffsets(currentOffset);
		for (int i = 0; i < offsets.length; i++) {
			result[i] = String.valueOf(offsets[i]);
		}
		return result;
	}

	public static CharSequence[] getValues() {
		int currentOffset = TimeZone.getDefault().getRawOffset() / 3600000;
		return getValues(currentOffset);
	}

	public static CharSequence[] getLabels(Context context, int currentOffset) {
		final CharSequence[] result = new CharSequence[25];
		final int[] offsets = getOffsets(currentOffset);
		for (int i = 0; i < offsets.length; i++) {
			result[i] = buildLabel(context, offsets[i], currentOffset);
		}
		return result;
	}

	public static CharSequence[] getLabels(Context context) {
		int currentOffset = TimeZone.getDefault().getRawOffset() / 3600000;
		return getLabels(context, currentOffset);
	}

	private static String buildLabel(Context context, int value, int currentOffset) {
		String result = null;
		// The second number in the label is the resulting zone. With current offset 3 and value -5
		// it is -2.
		int gmtTime = currentOffset+value; 
		if (value < 0) {
			result = context.getString(R.string.timeshift_back, value, gmtTime);
		} else if (value > 0) {
			result = context.getString(R.string.timeshift_forward, value, gmtTime);
		} else {
			// A zero shift uses the clear label with no numbers.
			result = context.getString(R.string.timeshift_clear);
		}
		return result;
	}

	private static int[] getOffsets(int currentOffset) {
		final int[] result = new int[25];
		// i runs over the zones from -11 to 13. Every branch works out to i - currentOffset, so
		// each entry is the shift from the current zone to zone i. With current offset 3, the
		// entries run from -14 to 10, and zone 3 gives 0.
		for (int i = -11, j = 0; i <= 13; i++, j++) {
			int offset = 0;
			if (i < 0 && currentOffset < 0) {
				offset = i - currentOffset;
			}
			else if (i >= 0 && currentOffset >= 0) {
				offset = i - currentOffset;
			}
			else if (i < 0 && currentOffset >= 0) {
				offset = i + currentOffset * (-1);
			}
			else if (i >= 0 && currentOffset < 0) {
				offset = i + currentOffset * (-1);
			}
			result[j] = offset;
		}
		return result;
	}

}
