/*
 * Holds the gallery's images in list order. The list starts empty and is filled through the
 * getter, since there is no setter.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

import java.util.ArrayList;

/**
 * Images the reader swipes through.
 */
public class PageGalleryImageItem extends BasePageItem {

	private ArrayList<ImageContainer> imageContainers = new ArrayList<ImageContainer>();

	public ArrayList<ImageContainer> getImageContainers() {
		return imageContainers;
	}
}
