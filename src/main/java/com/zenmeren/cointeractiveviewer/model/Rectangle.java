/*
 * Immutable once built: the constructor takes primitives, so the boxed getters never return null.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * A rectangle in pixels: origin (x, y) and size. The getters return Integer, as the views unbox
 * them with intValue().
 */
public class Rectangle {

	private Integer x;
	private Integer y;
	private Integer width;
	private Integer height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Integer getX() {
		return x;
	}

	public Integer getY() {
		return y;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	@Override
	public String toString() {
		// Debug text, e.g. new Rectangle(10, 20, 300, 400) prints (10,20 300x400).
		return "(" + x + "," + y + " " + width + "x" + height + ")";
	}
}
