/*
 * Answers whether a library or catalog screen should be laid out in landscape. A forced
 * orientation from the model wins; otherwise isDeviceLandscape reads the current configuration.
 * The page variants defer to their catalog's rule. The remaining methods are independent helpers
 * for colours, view snapshots and finding a page item's view.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;

/**
 * Orientation rules of libraries and catalogs, colours and view helpers shared by the screens.
 */
public final class COIUIUtils {

	private COIUIUtils() {
	}

	/**
	 * Same rule as the library screen's forced orientation: only horizontal gives landscape, only
	 * vertical gives portrait, both or neither follow the device.
	 */
	public static boolean isCurrentOrientationForLibraryLandscape(Context context, Library library) {
		// A null library skips both forced cases and follows the device.
		if (library != null && library.isHorizontalIndex() && !library.isVerticalIndex()) {
			return true;
		}
		if (library != null && library.isVerticalIndex() && !library.isHorizontalIndex()) {
			return false;
		}
		return isDeviceLandscape(context);
	}

	/**
	 * ONLY_HORIZONTAL and ONLY_VERTICAL force the answer; any other navigation type follows the
	 * device, as the viewer's own orientation setting does.
	 */
	public static boolean isCurrentOrientationForInteractiveCatalogLandscape(Context context, InteractiveCatalog catalog) {
		// A null catalog gives a null type, which matches neither forced case.
		InteractiveCatalogNavigationType type = catalog != null ? catalog.getNavigationType() : null;
		if (InteractiveCatalogNavigationType.ONLY_HORIZONTAL.equals(type)) {
			return true;
		}
		if (InteractiveCatalogNavigationType.ONLY_VERTICAL.equals(type)) {
			return false;
		}
		return isDeviceLandscape(context);
	}

	public static boolean isCurrentOrientationForCatalogPageLandscape(Context context, CatalogPage page) {
		// The page must not be null; only its catalog's navigation type matters.
		return isCurrentOrientationForInteractiveCatalogLandscape(context, page.getCatalog());
	}

	public static boolean isCurrentOrientationForCatalogIndexPageLandscape(Context context, CatalogIndexPage indexPage) {
		return isCurrentOrientationForInteractiveCatalogLandscape(context, indexPage.getCatalog());
	}

	private static boolean isDeviceLandscape(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		// When the configuration gives no orientation, the display shape decides, and a square
		// display counts as portrait.
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			return metrics.widthPixels > metrics.heightPixels;
		}
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The colour with its alpha channel replaced, e.g. 0.5f gives 0x80.
	 */
	public static int colorWithAlpha(int color, float alpha) {
		// alpha is expected in the range 0 to 1; red, green and blue are kept unchanged.
		return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Draws the view on a white background (JPEG keeps no alpha). Null when the view has no size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		// The bitmap matches the view's current laid-out size, so the view must have been measured
		// and laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Depth-first search for the descendant whose tag is the page item with that id, or null.
	 */
	public static View searchViewWithItemIdFromViewGroup(Long itemId, ViewGroup root) {
		if (itemId == null || root == null) {
			return null;
		}
		// Each child is checked before its own descendants and before later siblings, so if ids
		// repeat, the first match in that order wins.
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			Object tag = child.getTag();
			// equals compares the Long values, whereas == on boxed Longs would compare objects.
			if (tag instanceof BasePageItem && itemId.equals(((BasePageItem) tag).getItemId())) {
				return child;
			}
			if (child instanceof ViewGroup) {
				View found = searchViewWithItemIdFromViewGroup(itemId, (ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
