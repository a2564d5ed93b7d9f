/*
 * Contract between a zoomable page container and its children: setHitRect places a view in page
 * coordinates, getLazyHitRect is what visibility is tested against, and the show and dispose calls
 * come in pairs so that isViewShown tracks whether the heavy content is held.
 */
package com.zenmeren.cointeractiveviewer.customviews.lazy;

import android.graphics.Rect;

import com.zenmeren.cointeractiveviewer.model.Rectangle;

/**
 * A view that holds its heavy content (usually a bitmap) only while it is on screen. The zoomable
 * page container calls show when the hit rect enters the visible area and dispose when it leaves.
 */
public interface ILazyView {

	/**
	 * @return the area of the view in page coordinates, used for the visibility tests
	 */
	Rect getLazyHitRect();

	/**
	 * @param globalCoordsRelativeRectangle the area of the view in page coordinates
	 */
	void setHitRect(Rectangle globalCoordsRelativeRectangle);

	/**
	 * Loads the content now, on the calling (UI) thread, and marks the view as shown.
	 */
	void showViewAndViewShown();

	/**
	 * Drops the content and marks the view as not shown.
	 */
	void disposeViewAndViewNotShown();

	/**
	 * True from showViewAndViewShown until disposeViewAndViewNotShown.
	 */
	boolean isViewShown();

	/**
	 * @return whether the view itself is VISIBLE
	 */
	boolean isVisible();
}
