package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;

/**
 * One page inside a ZoomableAbsoluteLayout: holds the item views of the page in page coordinates.
 * Its lazy views are managed by the zoomable parent, and item views hand it the touches they do
 * not use so the parent can still zoom, pan and change page.
 */
public class ZoomablePageAbsoluteLayout extends AbsoluteLayout {

	private ZoomableAbsoluteLayout zoomableParent;

	public ZoomablePageAbsoluteLayout(Context context, ZoomableAbsoluteLayout parent) {
		super(context);
		this.zoomableParent = parent;
		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				zoomableParent.removeLazyViewsOfView(child);
			}
		});
	}

	public static float getCurrentZoom() {
		return ZoomableAbsoluteLayout.getCurrentZoom();
	}

	public void addLazyView(ILazyView lazyView) {
		zoomableParent.addLazyView(lazyView, this);
	}

	/**
	 * Gives the event to the parent's gestures without dispatching it to the children.
	 */
	public void onTouchEventWithoutPropagation(MotionEvent event) {
		zoomableParent.onTouchEventFromPage(event);
	}

	/**
	 * Absolute params are applied at once, so items placed right after (percentages, right or
	 * bottom anchors) read this page's size and not the previous one.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (params instanceof AbsoluteLayout.LayoutParams && params.width >= 0 && params.height >= 0) {
			AbsoluteLayout.LayoutParams absoluteParams = (AbsoluteLayout.LayoutParams) params;
			layout(absoluteParams.x, absoluteParams.y, absoluteParams.x + params.width, absoluteParams.y + params.height);
		}
	}
}
