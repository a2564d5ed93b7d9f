/*
 * Data for an image erased by touch: the top image and its content size as two layout values, each
 * a value with an ABSOLUTE or PERCENTAGE type. All three start null. The model keeps no record of
 * how much has been erased.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;

/**
 * An image the reader erases by touch, showing what lies below.
 */
public class PageTouchAlphaImageItem extends BasePageItem {

	private ImageContainer imageContainer;
	private LayoutNumericValueWrapper contentWidth;
	private LayoutNumericValueWrapper contentHeight;

	public ImageContainer getImageContainer() {
		return imageContainer;
	}

	public void setImageContainer(ImageContainer imageContainer) {
		this.imageContainer = imageContainer;
	}

	public LayoutNumericValueWrapper getContentWidth() {
		return contentWidth;
	}

	public void setContentWidth(LayoutNumericValueWrapper contentWidth) {
		this.contentWidth = contentWidth;
	}

	public LayoutNumericValueWrapper getContentHeight() {
		return contentHeight;
	}

	public void setContentHeight(LayoutNumericValueWrapper contentHeight) {
		this.contentHeight = contentHeight;
	}
}
