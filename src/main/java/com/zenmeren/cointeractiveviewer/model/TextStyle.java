/*
 * Holds the font name, size, colour, weight and slant variant, and alignment of a text field.
 * Every field starts null and stays null until set, so readers must treat null as "not given".
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * Look of a dynamic text field. textColor is "#RRGGBB"; textSize is in page pixels.
 */
public class TextStyle {

	public enum TextVariant {
		NORMAL,
		BOLD,
		ITALIC,
		BOLD_ITALIC
	}

	public enum TextAlignment {
		LEFT,
		CENTER,
		RIGHT
	}

	private String fontName;
	/**
	 * Boxed so an unset size (null) stays distinct from a size of 0.
	 */
	private Integer textSize;
	private String textColor;
	private TextVariant textVariant;
	private TextAlignment textAlignment;

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public Integer getTextSize() {
		return textSize;
	}

	public void setTextSize(Integer textSize) {
		this.textSize = textSize;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public TextVariant getTextVariant() {
		return textVariant;
	}

	public void setTextVariant(TextVariant textVariant) {
		this.textVariant = textVariant;
	}

	public TextAlignment getTextAlignment() {
		return textAlignment;
	}

	public void setTextAlignment(TextAlignment textAlignment) {
		this.textAlignment = textAlignment;
	}
}
