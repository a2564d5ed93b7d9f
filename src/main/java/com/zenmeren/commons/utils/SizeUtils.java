/*
 * Formats byte counts in binary steps of 1024, from B up to TB.
 */
package com.zenmeren.commons.utils;

import java.util.Locale;

public class SizeUtils {

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * A byte count for people: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB".
	 */
	public static String sizeToString(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes;
		int unit = 0;
		// The unit cap stops at TB, so 2^50 bytes gives "1024.0 TB". The default locale can make
		// the decimal separator a comma.
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
	}
}
