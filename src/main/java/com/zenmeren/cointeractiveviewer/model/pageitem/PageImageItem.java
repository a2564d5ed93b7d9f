/*
 * A still-image item whose one override sizes it from its image. calculateLayoutForContainer reads
 * the image's width and height and uses them as the fallback size for the base layout.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import android.view.View;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;

/**
 * A still image.
 */
public class PageImageItem extends BasePageItem {

	private ImageContainer imageContainer;

	public ImageContainer getImageContainer() {
		return imageContainer;
	}

	public void setImageContainer(ImageContainer imageContainer) {
		this.imageContainer = imageContainer;
	}

	/**
	 * Without layout constraints the item sits at the origin at the image's size; otherwise that
	 * size stands in for a missing width or height.
	 */
	@Override
	public Rectangle calculateLayoutForContainer(View containerView) {
		// imageContainer must be set before layout runs, because the size is read from it on every
		// call. For example, a 300x200 image with no layout values gives Rectangle(0, 0, 300,
		// 200).
		Size imageSize = new Size(imageContainer.getWidth(), imageContainer.getHeight());
		if (!hasLayoutValues())
			return new Rectangle(0, 0, imageSize.getWidth(), imageSize.getHeight());
		return super.calculateLayoutForContainer(containerView, imageSize);
	}
}
