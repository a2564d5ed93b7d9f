/*
 * Holds the two images of an image button, and both start null. The class only stores them and has
 * no behaviour of its own.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

/**
 * An image that runs its EVENT_TOUCH actions when touched, shown with imageSelectedContainer while
 * pressed.
 */
public class PageImageButtonItem extends BasePageItem {

	private ImageContainer imageNormalContainer;
	/**
	 * May be left null. This class does not fall back to the normal image.
	 */
	private ImageContainer imageSelectedContainer;

	public ImageContainer getImageNormalContainer() {
		return imageNormalContainer;
	}

	public void setImageNormalContainer(ImageContainer imageNormalContainer) {
		this.imageNormalContainer = imageNormalContainer;
	}

	public ImageContainer getImageSelectedContainer() {
		return imageSelectedContainer;
	}

	public void setImageSelectedContainer(ImageContainer imageSelectedContainer) {
		this.imageSelectedContainer = imageSelectedContainer;
	}
}
