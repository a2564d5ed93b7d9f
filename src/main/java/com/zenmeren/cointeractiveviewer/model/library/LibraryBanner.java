/*
 * Holds one banner's data as plain mutable fields, filled either through the full constructor or
 * through the no-argument constructor and then the setters; nothing here is checked or derived.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

/**
 * One banner of the library home: its image, the URL opened on a tap and its height.
 */
public class LibraryBanner {

	private ImageContainer imageContainer;
	private String url;
	/**
	 * Boxed, so a banner can leave its height unset as null, and anyone reading it has to handle
	 * that.
	 */
	private Integer height;

	public LibraryBanner() {
	}

	public LibraryBanner(ImageContainer imageContainer, String url, Integer height) {
		this.imageContainer = imageContainer;
		this.url = url;
		this.height = height;
	}

	public ImageContainer getImageContainer() {
		return imageContainer;
	}

	public void setImageContainer(ImageContainer imageContainer) {
		this.imageContainer = imageContainer;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
}
