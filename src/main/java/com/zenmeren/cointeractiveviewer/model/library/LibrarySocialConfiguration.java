/*
 * Collects a library's social settings as mutable fields. Scalar values are written through
 * setters. The four sharer lists are created empty along with the object and handed out directly
 * by their getters, so callers fill and read them in place. Nothing is checked: any setter accepts
 * null, and the lists accept any number of entries, repeats included.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import java.util.ArrayList;

/**
 * Social settings of a library: app name and URLs, network keys, share texts and the sharers
 * offered for URLs, images, texts and files.
 */
public class LibrarySocialConfiguration {

	private String appName;
	private String appUrl;
	private String appUrlShort;
	private String facebookAPIKey;
	private String twitterConsumerKey;
	private String twitterSecret;
	private String twitterCallbackUrl;
	/**
	 * Primitive, so it is false until set.
	 */
	private boolean showActionSheetMoreButton;
	private String shareCatalogText;
	private String shareCatalogTitle;
	private String shareCatalogTwitterText;
	/**
	 * Never null, since each list is created here; a list that nothing fills stays empty, which
	 * offers no sharer of that kind.
	 */
	private ArrayList<LibrarySharerType> urlSharers = new ArrayList<LibrarySharerType>();
	private ArrayList<LibrarySharerType> imageSharers = new ArrayList<LibrarySharerType>();
	private ArrayList<LibrarySharerType> textSharers = new ArrayList<LibrarySharerType>();
	private ArrayList<LibrarySharerType> fileSharers = new ArrayList<LibrarySharerType>();

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public void setAppUrlShort(String appUrlShort) {
		this.appUrlShort = appUrlShort;
	}

	public void setFacebookAPIKey(String facebookAPIKey) {
		this.facebookAPIKey = facebookAPIKey;
	}

	public void setTwitterConsumerKey(String twitterConsumerKey) {
		this.twitterConsumerKey = twitterConsumerKey;
	}

	public void setTwitterSecret(String twitterSecret) {
		this.twitterSecret = twitterSecret;
	}

	public void setTwitterCallbackUrl(String twitterCallbackUrl) {
		this.twitterCallbackUrl = twitterCallbackUrl;
	}

	public void setShowActionSheetMoreButton(boolean showActionSheetMoreButton) {
		this.showActionSheetMoreButton = showActionSheetMoreButton;
	}

	public void setShareCatalogText(String shareCatalogText) {
		this.shareCatalogText = shareCatalogText;
	}

	public void setShareCatalogTitle(String shareCatalogTitle) {
		this.shareCatalogTitle = shareCatalogTitle;
	}

	public void setShareCatalogTwitterText(String shareCatalogTwitterText) {
		this.shareCatalogTwitterText = shareCatalogTwitterText;
	}

	/**
	 * Returns the live list, not a copy, and the other three sharer getters do the same, so adding
	 * to what they return changes this configuration directly.
	 */
	public ArrayList<LibrarySharerType> getUrlSharers() {
		return urlSharers;
	}

	public ArrayList<LibrarySharerType> getImageSharers() {
		return imageSharers;
	}

	public ArrayList<LibrarySharerType> getTextSharers() {
		return textSharers;
	}

	public ArrayList<LibrarySharerType> getFileSharers() {
		return fileSharers;
	}
}
