/*
 * One tile's data: a code that getTileWithCode matches with equals, the image it shows and a
 * default flag. Nothing here makes sure exactly one tile in a composition is the default.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

/**
 * One tile of a composition item; the default tile fills the cells at the start.
 */
public class PageCompositionTilesTileItem {

	private String code;
	private ImageContainer imageContainer;
	private boolean defaultState;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ImageContainer getImageContainer() {
		return imageContainer;
	}

	public void setImageContainer(ImageContainer imageContainer) {
		this.imageContainer = imageContainer;
	}

	public boolean isDefault() {
		return defaultState;
	}

	public void setDefault(boolean defaultState) {
		this.defaultState = defaultState;
	}
}
