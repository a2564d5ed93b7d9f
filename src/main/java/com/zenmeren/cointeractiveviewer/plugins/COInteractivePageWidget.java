/*
 * Holds what a widget needs to build its view, filled through the setters before createView is
 * called. Subclasses implement only createView and read the protected fields.
 */
package com.zenmeren.cointeractiveviewer.plugins;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;

/**
 * Base class of the widget plug-ins. The page renderer loads
 * com.zenmeren.cointeractiveviewer.plugins.widget.&lt;widgetName&gt;Widget by name through its
 * public no-argument constructor, gives it the zoom, activity and item, then asks it for its view.
 * Subclasses read them from the protected fields.
 */
public abstract class COInteractivePageWidget {

	/**
	 * Defaults to 1, so a widget whose zoom is never set maps catalog units one to one onto
	 * pixels.
	 */
	protected float zoom = 1f;
	protected Activity context;
	protected BasePageItem pageItem;

	/**
	 * Builds the widget's view; the renderer sets its layout params and adds it to the container.
	 */
	public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * @param zoom the scale from catalog units to screen pixels of the page
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public void setPageItem(BasePageItem pageItem) {
		this.pageItem = pageItem;
	}
}
