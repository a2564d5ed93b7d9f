/*
 * Each encode method writes int slots that its decode method reads back in the same number.
 * encodeInteger writes one or two, encodeBoolean writes one.
 */
package com.zenmeren.commons.utils;

import android.os.Parcel;

/**
 * Writes values that Parcel has no direct method for. Read them back in the same order.
 */
public class ParcelableUtils {

	/** A presence flag, then the value when it is not null. */
	public static void encodeInteger(Parcel dest, Integer value) {
		dest.writeInt(value == null ? 0 : 1);
		if (value != null) {
			dest.writeInt(value);
		}
	}

	public static Integer decodeInteger(Parcel in) {
		// The flag is read first. The second read runs only when the flag is non-zero, which
		// matches encodeInteger skipping the value for null.
		return in.readInt() == 0 ? null : Integer.valueOf(in.readInt());
	}

	public static void encodeBoolean(Parcel dest, boolean value) {
		dest.writeInt(value ? 1 : 0);
	}

	public static boolean decodeBoolean(Parcel in) {
		return in.readInt() != 0;
	}
}
