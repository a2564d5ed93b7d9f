/*
 * Names a widget and holds the zoom passed to it. zoom starts at 1, the value a widget gets when
 * no page scale was set.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

/**
 * A plug-in view: the class plugins.widget.&lt;widgetName&gt;Widget, given the page scale as zoom.
 */
public class PageWidgetItem extends BasePageItem {

	private String widgetName;
	private float zoom = 1f;

	public String getWidgetName() {
		return widgetName;
	}

	public void setWidgetName(String widgetName) {
		this.widgetName = widgetName;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
}
