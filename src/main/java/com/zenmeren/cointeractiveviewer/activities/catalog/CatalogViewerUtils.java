package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.view.View;

import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;

/**
 * Helpers shared by the viewer activity, its renderers and listeners.
 */
public class CatalogViewerUtils {

	/**
	 * Sets the visibility of an item view; null is ignored. A lazy view loads its content when it
	 * becomes VISIBLE and drops it otherwise, since the lazy manager skips hidden views.
	 */
	public static void changeVisibilityView(View view, int visibility) {
		if (view == null)
			return;
		view.setVisibility(visibility);
		if (view instanceof ILazyView) {
			ILazyView lazyView = (ILazyView) view;
			if (visibility == View.VISIBLE) {
				if (!lazyView.isViewShown())
					lazyView.showViewAndViewShown();
			} else if (lazyView.isViewShown()) {
				lazyView.disposeViewAndViewNotShown();
			}
		}
	}
}
