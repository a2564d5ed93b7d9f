/*
 * A mutable pixel width and height that can be passed through a Parcel as two ints, width first.
 * Because holders change sizes in place, getZeroSize hands out a fresh instance on each call, so
 * one holder's edits never reach another.
 */
package com.zenmeren.cointeractiveviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Width and height in pixels. Sizes are mutable: the size adapters scale them in place.
 */
public class Size implements Parcelable {

	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * A new 0x0 size on every call, since sizes can be changed by whoever holds them.
	 */
	public static Size getZeroSize() {
		return new Size(0, 0);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
		@Override
		public Size createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readInt is the width, matching
			// the order writeToParcel wrote them; swapping the writes would swap the dimensions.
			return new Size(in.readInt(), in.readInt());
		}

		@Override
		public Size[] newArray(int size) {
			return new Size[size];
		}
	};
}
