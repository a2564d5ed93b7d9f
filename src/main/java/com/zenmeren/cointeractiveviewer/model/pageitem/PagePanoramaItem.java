/*
 * Cube panorama data: one image per face and the face the view opens on. The six containers start
 * null and are set one by one. startImage also starts null, and stays null when
 * parsePanoramaStartImageValue gets an index outside 0 to 5 or an unknown name.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

/**
 * A 360-degree view built from the six faces of a cube, starting on the face startImage.
 */
public class PagePanoramaItem extends BasePageItem {

	/**
	 * The declaration order is the index order that parsePanoramaStartImageValue uses: FRONT is 0,
	 * RIGHT 1, BACK 2, LEFT 3, TOP 4, BOTTOM 5. Reordering these constants changes which face a
	 * numeric value in the XML selects.
	 */
	public enum StartImage {
		FRONT,
		RIGHT,
		BACK,
		LEFT,
		TOP,
		BOTTOM
	}

	private ImageContainer topImageContainer;
	private ImageContainer frontImageContainer;
	private ImageContainer leftImageContainer;
	private ImageContainer rightImageContainer;
	private ImageContainer backImageContainer;
	private ImageContainer bottomImageContainer;
	/**
	 * Null when no usable face was given.
	 */
	private StartImage startImage;

	public ImageContainer getTopImageContainer() {
		return topImageContainer;
	}

	public void setTopImageContainer(ImageContainer topImageContainer) {
		this.topImageContainer = topImageContainer;
	}

	public ImageContainer getFrontImageContainer() {
		return frontImageContainer;
	}

	public void setFrontImageContainer(ImageContainer frontImageContainer) {
		this.frontImageContainer = frontImageContainer;
	}

	public ImageContainer getLeftImageContainer() {
		return leftImageContainer;
	}

	public void setLeftImageContainer(ImageContainer leftImageContainer) {
		this.leftImageContainer = leftImageContainer;
	}

	public ImageContainer getRightImageContainer() {
		return rightImageContainer;
	}

	public void setRightImageContainer(ImageContainer rightImageContainer) {
		this.rightImageContainer = rightImageContainer;
	}

	public ImageContainer getBackImageContainer() {
		return backImageContainer;
	}

	public void setBackImageContainer(ImageContainer backImageContainer) {
		this.backImageContainer = backImageContainer;
	}

	public ImageContainer getBottomImageContainer() {
		return bottomImageContainer;
	}

	public void setBottomImageContainer(ImageContainer bottomImageContainer) {
		this.bottomImageContainer = bottomImageContainer;
	}

	public StartImage getStartImage() {
		return startImage;
	}

	public void setStartImage(StartImage startImage) {
		this.startImage = startImage;
	}
}
