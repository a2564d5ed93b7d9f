/*
 * Plain constants; each sharer list of LibrarySocialConfiguration holds values of this type.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * Share targets a library's social configuration offers for URLs, images, texts or files.
 */
public enum LibrarySharerType {
	FACEBOOK, TWITTER, EMAIL, SMS, WHATSAPP
}
