package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews;

import android.view.View;

/**
 * Listener notified when an image button of a page item is clicked.
 *
 */
public interface IPageItemActionListener {
	
	/**
	 * Called when the image button has been clicked.
	 * @param view the clicked view
	 */
	public abstract void imageButtonClicked(View view);

}
