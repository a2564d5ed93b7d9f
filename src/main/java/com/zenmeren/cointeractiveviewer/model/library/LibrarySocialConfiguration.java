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
	private boolean showActionSheetMoreButton;
	private String shareCatalogText;
	private String shareCatalogTitle;
	private String shareCatalogTwitterText;
	private ArrayList<LibrarySharerType> urlSharers = new ArrayList<LibrarySharerType>();
	private ArrayList<LibrarySharerType> imageSharers = new ArrayList<LibrarySharerType>();
	private ArrayList<LibrarySharerType> textSharers = new ArrayList<LibrarySharerType>();
	private ArrayList<LibrarySharerType> fileSharers = new ArrayList<LibrarySharerType>();

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getAppUrlShort() {
		return appUrlShort;
	}

	public void setAppUrlShort(String appUrlShort) {
		this.appUrlShort = appUrlShort;
	}

	public String getFacebookAPIKey() {
		return facebookAPIKey;
	}

	public void setFacebookAPIKey(String facebookAPIKey) {
		this.facebookAPIKey = facebookAPIKey;
	}

	public String getTwitterConsumerKey() {
		return twitterConsumerKey;
	}

	public void setTwitterConsumerKey(String twitterConsumerKey) {
		this.twitterConsumerKey = twitterConsumerKey;
	}

	public String getTwitterSecret() {
		return twitterSecret;
	}

	public void setTwitterSecret(String twitterSecret) {
		this.twitterSecret = twitterSecret;
	}

	public String getTwitterCallbackUrl() {
		return twitterCallbackUrl;
	}

	public void setTwitterCallbackUrl(String twitterCallbackUrl) {
		this.twitterCallbackUrl = twitterCallbackUrl;
	}

	public boolean isShowActionSheetMoreButton() {
		return showActionSheetMoreButton;
	}

	public void setShowActionSheetMoreButton(boolean showActionSheetMoreButton) {
		this.showActionSheetMoreButton = showActionSheetMoreButton;
	}

	public String getShareCatalogText() {
		return shareCatalogText;
	}

	public void setShareCatalogText(String shareCatalogText) {
		this.shareCatalogText = shareCatalogText;
	}

	public String getShareCatalogTitle() {
		return shareCatalogTitle;
	}

	public void setShareCatalogTitle(String shareCatalogTitle) {
		this.shareCatalogTitle = shareCatalogTitle;
	}

	public String getShareCatalogTwitterText() {
		return shareCatalogTwitterText;
	}

	public void setShareCatalogTwitterText(String shareCatalogTwitterText) {
		this.shareCatalogTwitterText = shareCatalogTwitterText;
	}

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
