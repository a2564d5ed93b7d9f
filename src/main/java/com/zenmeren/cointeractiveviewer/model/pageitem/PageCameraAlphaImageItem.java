/*
 * Page item that shows the image held in its imageContainer and sizes itself from that image. With
 * no layout constraint it places the image at the origin at its own size. Otherwise the base
 * layout uses the image size as the default.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import android.view.View;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;

public class PageCameraAlphaImageItem extends BasePageItem {

	private ImageContainer imageContainer;

	/**
	 * @return the imageContainer
	 */
	public ImageContainer getImageContainer() {
		return imageContainer;
	}

	/**
	 * @param imageContainer the imageContainer to set
	 */
	public void setImageContainer(ImageContainer imageContainer) {
		this.imageContainer = imageContainer;
	}
	
	/**
	 * imageContainer must be set before layout. With no constraint, the container view is not
	 * read.
	 */
	public Rectangle calculateLayoutForContainer(View containerView) {
		if (!hasLayoutValues()) {
			return new Rectangle(0, 0, imageContainer.getWidth(), imageContainer.getHeight());
		}
		else {
			// Base constraints override the image size. For example, a 50 PERCENTAGE width in a
			// 400-wide container gives 200, while the height stays the image's.
			return super.calculateLayoutForContainer(containerView, new Size(imageContainer.getWidth(), imageContainer.getHeight()));
		}
	}
}
