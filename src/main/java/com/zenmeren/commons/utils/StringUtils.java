/*
 * Null-tolerant string helpers. versionCompare splits each version at its dots, turns every part
 * into a number through versionPart, and compares the parts in order.
 */
package com.zenmeren.commons.utils;

public class StringUtils {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * "" for null, otherwise the string itself.
	 */
	public static String getStringNullSafe(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Compares dotted version numbers part by part as numbers, so "1.9" &lt; "1.10" and "1.0" equals "1".
	 * A null or empty version counts as "0"; a part that is not a number counts as 0.
	 * @return a negative number, zero or a positive number as a is lower than, equal to or higher than b
	 */
	public static int versionCompare(String a, String b) {
		String[] pa = isEmpty(a) ? new String[0] : a.trim().split("\\.");
		String[] pb = isEmpty(b) ? new String[0] : b.trim().split("\\.");
		// Missing parts count as 0, so "1.0.0" equals "1". Comparing "1.2" with "1.10" tests 2
		// against 10 and returns -1.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long va = i < pa.length ? versionPart(pa[i]) : 0;
			long vb = i < pb.length ? versionPart(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long versionPart(String part) {
		// Leading digits only, so "2-beta" counts as 2.
		int end = 0;
		// Stopping at 18 digits keeps Long.parseLong in range, so a longer number is compared by
		// its first 18 digits.
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
