/*
 * Data for an image scrolled inside its frame: the image, the content size and a scroll-bar flag.
 * contentWidth and contentHeight each hold a rounded value and an ABSOLUTE or PERCENTAGE type, and
 * both start null.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;

/**
 * An image larger than its frame that the reader scrolls; showBars shows the scroll bars.
 */
public class PageScrollImageItem extends BasePageItem {

	private ImageContainer imageContainer;
	private LayoutNumericValueWrapper contentWidth;
	private LayoutNumericValueWrapper contentHeight;
	/**
	 * Starts true, so only an explicit setShowBars(false) turns the bars off.
	 */
	private boolean showBars = true;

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

	public boolean isShowBars() {
		return showBars;
	}

	public void setShowBars(boolean showBars) {
		this.showBars = showBars;
	}
}
