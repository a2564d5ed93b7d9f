/*
 * Lays out either one catalog page or a two-page spread inside a zoomable container, fitting it to
 * the screen and handing item drawing to two page renderers. The constructor builds a left and a
 * right child layout once, and each one gets its own renderer. renderPage and renderPages each
 * follow the same order: clear the children that are not persistent, pick a page size, configure
 * the container's scale, zoom and bounds, size the child layouts, render, and then restart lazy
 * view management. Both renderers share the persistent and disposable view lists, so the cleanup
 * here covers views from either side.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.screenrenderer;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogHistoryManager;
import com.zenmeren.cointeractiveviewer.activities.catalog.ZoomableAbsoluteLayout;
import com.zenmeren.cointeractiveviewer.activities.catalog.ZoomablePageAbsoluteLayout;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IPageItemActionListener;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogZoomMode;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogScreenRenderer {
	private Activity context;
	private Rectangle cropFrame;
	private InteractiveCatalog interactiveCatalog;
	private ZoomableAbsoluteLayout containerView;
	private CatalogPageRenderer leftRenderer;
	private CatalogPageRenderer rightRenderer;
	private ViewGroup leftContainerView;
	private ViewGroup rightContainerView;
	private boolean renderHorizontal;
	private IPageItemActionListener pageItemActionListener;
	/**
	 * Views that must survive page changes: the removal methods skip them, and on catalog close
	 * the ones that implement IDisposableView are freed.
	 */
	private List<View> persistentViews; 
	/**
	 * Created here and handed to both page renderers; every entry is freed when the catalog
	 * closes.
	 */
	private ArrayList<IDisposableView> disposableViews; 

	public CatalogScreenRenderer(Activity context, ZoomableAbsoluteLayout containerView, RelativeLayout rootContainerView, InteractiveCatalog interactiveCatalog, Rectangle cropFrame, IPageItemActionListener pageItemActionListener, ArrayList<View> persistentViews) {
		super();
		this.interactiveCatalog = interactiveCatalog;
		this.containerView = containerView;
		this.context = context;
		this.cropFrame = cropFrame;
		this.pageItemActionListener = pageItemActionListener;
		this.persistentViews = persistentViews;
		
		this.disposableViews = new ArrayList<IDisposableView>();

		// Configure the main container view
		this.containerView.setBackgroundColor(Color.TRANSPARENT);
		// Clears whatever the container held before, so its only children are the two page
		// layouts: the left one at index 0, then the right one.
		this.containerView.removeAllViews();

		this.leftContainerView = new ZoomablePageAbsoluteLayout(context, this.containerView);
		// Zero-sized placeholder until a render call gives the layout its real page size.
		this.leftContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		this.leftContainerView.setBackgroundColor(Color.TRANSPARENT);
		this.containerView.addView(this.leftContainerView);

		this.rightContainerView = new ZoomablePageAbsoluteLayout(context, this.containerView);
		this.rightContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		this.rightContainerView.setBackgroundColor(Color.TRANSPARENT);
		this.containerView.addView(this.rightContainerView);

		// Both renderers get the same list instances, so a view one of them puts in these lists is
		// seen by the removal and cleanup code here.
		this.leftRenderer = new CatalogPageRenderer(context, this.leftContainerView, rootContainerView, interactiveCatalog, cropFrame, this.persistentViews, this.disposableViews, pageItemActionListener);
		this.rightRenderer = new CatalogPageRenderer(context, this.rightContainerView, rootContainerView, interactiveCatalog, cropFrame, this.persistentViews, this.disposableViews, pageItemActionListener);
	}
	
	public void renderPage(CatalogPage catalogPage, Size metrics, CatalogHistoryManager catalogHistoryManager) {
		// Check whether the page has to be rendered in landscape
		renderHorizontal = COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, catalogPage);

		// Remove left and right pages: a spread rendered before leaves its right page
		this.removeLeftAndRightViews();

		// Calculate catalog page
		Size pageSize = null;
		// The orientation-specific size is used only when the navigation type provides it. For
		// example, a landscape render of an ONLY_VERTICAL catalog falls back to the universal
		// size.
		if (renderHorizontal) {
			// Use the horizontal size only when the catalog provides a horizontal layout, otherwise the universal one
			if ((!catalogPage.getCatalog().getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_HORIZONTAL) && !catalogPage.getCatalog().getNavigationType().equals(InteractiveCatalogNavigationType.INDEPENDENT_ORIENTATIONS))) {
				pageSize = catalogPage.getUniversalSize();
			} else {
				pageSize = catalogPage.getHorizontalSize();
			}
		} else {
			// Use the vertical size only when the catalog provides a vertical layout, otherwise the universal one
			if ((!catalogPage.getCatalog().getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_VERTICAL) && !catalogPage.getCatalog().getNavigationType().equals(InteractiveCatalogNavigationType.INDEPENDENT_ORIENTATIONS))) {
				pageSize = catalogPage.getUniversalSize();
			} else {
				pageSize = catalogPage.getVerticalSize();
			}
		}

		// Configure the main container view
		this.containerView.setMetrics(metrics);
		// Only the left renderer is involved in a single-page render, so only it gets the metrics.
		this.leftRenderer.setMetrics(metrics);

		// Configure the main container view
		this.configureContainerView(metrics, pageSize);

		// Configure views
		this.leftContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(pageSize.getWidth(), pageSize.getHeight(), 0, 0));
		// Collapses the right layout to zero so a page left over from an earlier spread takes no
		// space.
		this.rightContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		this.leftRenderer.renderPageInView(catalogPage, catalogHistoryManager);

		// Runs after the children are sized and rendered; configureContainerView stopped lazy view
		// management, and this restarts it.
		this.containerView.invalidate();
		this.containerView.startManageLazyViews();
		this.containerView.refreshViewLayout();
	}

	/**
	 * Fits the unscaled page into the screen metrics through the container's default draw matrix.
	 * Example: a 1080x1920 screen and a 1000x1400 page give widthRelation 1.08 and heightRelation
	 * about 1.371. Width is the tighter side, so the factor is 1.08 and offsetX is (1080-1080)/2 =
	 * 0. The scaled height is 1512, which is not over 1920, so scrolling stays off and offsetY is
	 * (1920-1512)/2 = 204.
	 */
	private void configureContainerView(Size metrics, Size pageSize) {
		// Calculate relations
		float heightRelation = (float) metrics.getHeight() / pageSize.getHeight();
		float widthRelation = (float) metrics.getWidth() / pageSize.getWidth();
		float maxRelation = Math.max(widthRelation, heightRelation);
		
		// Calculate the default scale factor that will make the catalog page fit the screen
		float defaultScaleFactor;
		float defaultScaleOffsetX;
		float defaultScaleOffsetY;
		boolean enableScroll;
		// The two branches differ only in the chosen factor. Vertical scrolling turns on whenever
		// the scaled height is larger than the screen, and then the page is pinned to the top.
		if (widthRelation < heightRelation) {
			defaultScaleFactor = widthRelation;
			defaultScaleOffsetX = (metrics.getWidth() - (pageSize.getWidth() * defaultScaleFactor)) / 2;
			enableScroll = (pageSize.getHeight() * defaultScaleFactor) > metrics.getHeight();
			if (enableScroll) {
				defaultScaleOffsetY = 0;
			} else {
				defaultScaleOffsetY = (metrics.getHeight() - (pageSize.getHeight() * defaultScaleFactor)) / 2;				
			}
		} else {
			defaultScaleFactor = heightRelation;
			defaultScaleOffsetX = (metrics.getWidth() - (pageSize.getWidth() * defaultScaleFactor)) / 2;
			enableScroll = (pageSize.getHeight() * defaultScaleFactor) > metrics.getHeight();
			if (enableScroll) {
				defaultScaleOffsetY = 0;
			} else {
				defaultScaleOffsetY = (metrics.getHeight() - (pageSize.getHeight() * defaultScaleFactor)) / 2;				
			}
		}

		// Lazy view management is stopped here while the matrix and zoom change. The render
		// methods start it again only after the new page views exist.
		this.containerView.resetLazyViews();
		this.containerView.stopManageLazyViews();
		this.containerView.resetDrawMatrix();
		this.containerView.setDefaultDrawMatrixScale(defaultScaleFactor);
		this.containerView.setDefaultDrawMatrixTranslation(defaultScaleOffsetX, defaultScaleOffsetY);
		
		// A relation above 2 means the page is far smaller than the screen on one axis. For
		// example, relations 2.5 and 1.2 give a max zoom of 5 and an initial zoom of 2.5, centred
		// horizontally at pageWidth/2 (integer division) and at the top. Otherwise, with a max
		// relation of 1.371, the max zoom is 6.855 and the start is 1.
		if (maxRelation > 2f) {
			this.containerView.setMaxZoom(maxRelation * 2);
			this.containerView.setInitialZoom(maxRelation);
			this.containerView.zoomTo(maxRelation, (pageSize.getWidth() / 2), 0f);
		} else {
			this.containerView.setMaxZoom(maxRelation * 5);
			this.containerView.setInitialZoom(1f);
			this.containerView.zoomTo(1f, 0f, 0f);
		}
		// Calling equals on the constant means a null zoom mode still enables double-tap zoom;
		// only NONE disables it.
		this.containerView.setDoubleTouchZoomEnabled(!InteractiveCatalogZoomMode.NONE.equals(this.interactiveCatalog.getZoomMode()));
		this.containerView.setDrawingCacheEnabled(false);
		
		// Configure layers info
		this.containerView.setAvailableBounds(new Rectangle(0, 0, pageSize.getWidth(), pageSize.getHeight()));
		this.containerView.setLayoutParams(new RelativeLayout.LayoutParams(pageSize.getWidth(), pageSize.getHeight()));
		this.containerView.setEnableScroll(enableScroll);
	}

	/**
	 * Lays two pages side by side at universal sizes. Example: a left page of 800x1200 and a right
	 * page of 820x1180 give a 1620x1200 spread. A lone page is counted twice in width, so it fills
	 * one half. With no pages at all the size is 0x0.
	 */
	public void renderPages(CatalogPage catalogLeftPage, CatalogPage catalogRightPage, Size metrics, CatalogHistoryManager catalogHistoryManager) {
		// Double pages are always rendered horizontally
		renderHorizontal = true;

		// Remove left and right pages
		this.removeLeftAndRightViews();

		// Calculate catalog page
		Size pageSize = null;
		if (catalogLeftPage != null) {
			if (catalogRightPage != null) {
				// Both pages are not null
				pageSize = new Size(catalogLeftPage.getUniversalSize().getWidth() + catalogRightPage.getUniversalSize().getWidth(), Math.max(catalogRightPage.getUniversalSize().getHeight(), catalogLeftPage.getUniversalSize().getHeight()));
			} else {
				// Left page is not null, right page is null
				pageSize = new Size(catalogLeftPage.getUniversalSize().getWidth() * 2, catalogLeftPage.getUniversalSize().getHeight());
			}
		} else {
			if (catalogRightPage != null) {
				// Just right page is not null
				pageSize = new Size(catalogRightPage.getUniversalSize().getWidth() * 2, catalogRightPage.getUniversalSize().getHeight());
			} else {
				// Both pages are null!
				pageSize = new Size(0, 0);
			}
		}

		// Configure the main container view
		this.containerView.setMetrics(metrics);
		this.leftRenderer.setMetrics(metrics);
		// Unlike renderPage, both renderers may draw here, so both get the metrics.
		this.rightRenderer.setMetrics(metrics);

		// Configure the main container view
		this.configureContainerView(metrics, pageSize);

		// Configure views
		if (catalogLeftPage != null) {
			// The left page always starts at x = 0, and a missing left page collapses its layout
			// to zero size.
			this.leftContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(catalogLeftPage.getUniversalSize().getWidth(), catalogLeftPage.getUniversalSize().getHeight(), 0, 0));
		} else {
			this.leftContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		}
		if (catalogRightPage != null) {
			if (catalogLeftPage != null) {
				// The right page starts where the left page ends: with an 800-wide left page, x =
				// 800. Without a left page, its own width is used as the offset, so a 820-wide
				// page sits at x = 820, in the right half of the doubled spread.
				this.rightContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(catalogRightPage.getUniversalSize().getWidth(), catalogRightPage.getUniversalSize().getHeight(), catalogLeftPage.getUniversalSize().getWidth(), 0));
			} else {
				// Without a left page, keep the right page in the right half
				this.rightContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(catalogRightPage.getUniversalSize().getWidth(), catalogRightPage.getUniversalSize().getHeight(), catalogRightPage.getUniversalSize().getWidth(), 0));
			}
		} else {
			this.rightContainerView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		}

		// Rendering happens only after both layouts have their final size and position.
		if (catalogLeftPage != null) {
			this.leftRenderer.renderPageInView(catalogLeftPage, catalogHistoryManager);
		}
		if (catalogRightPage != null) {
			this.rightRenderer.renderPageInView(catalogRightPage, catalogHistoryManager);
		}
		
		this.containerView.invalidate();
		this.containerView.startManageLazyViews();
		this.containerView.refreshViewLayout();
	}

	/**
	 * Forwards to each renderer; unlike catalog close, the shared disposable and persistent lists
	 * are not touched here.
	 */
	public void freeResourcesInPageChange() {
		if (this.leftRenderer != null) {
			this.leftRenderer.freeResourcesInPageChange();
		}
		if (this.rightRenderer != null) {
			this.rightRenderer.freeResourcesInPageChange();
		}		
	}

	/**
	 * The renderers release their own resources first. Then every shared disposable view is freed,
	 * and so is every persistent view that implements IDisposableView.
	 */
	public void freeResourcesInCatalogClose() {
		if (this.leftRenderer != null) {
			this.leftRenderer.freeResourcesInCatalogClose();
		}
		if (this.rightRenderer != null) {
			this.rightRenderer.freeResourcesInCatalogClose();
		}
		for (IDisposableView view : this.disposableViews) {
			view.freeResources();
		}
		for (View view : this.persistentViews) {
			if (view instanceof IDisposableView) {
				((IDisposableView) view).freeResources();
			}
		}
	}

	/**
	 * Clears the left page while keeping persistent views attached, so they carry across page
	 * changes.
	 */
	public void removeLeftViews() {
		if (persistentViews.size() == 0) {
			// No persistent views, easy, just remove all left views
			leftContainerView.removeAllViews();
		} else {
			// Remove only the left views that are not persistent
			for (int i = leftContainerView.getChildCount() - 1; i >= 0; i--) {
				View v = leftContainerView.getChildAt(i);
				if (!persistentViews.contains(v)) {
					leftContainerView.removeView(v);
				}
			}
		}		
	}

	/**
	 * Same rule as removeLeftViews, applied to both page layouts; the render methods call this
	 * first so earlier items do not pile up.
	 */
	public void removeLeftAndRightViews() {
		if (persistentViews.size() == 0) {
			// No persistent views, easy, just remove all views
			leftContainerView.removeAllViews();
			rightContainerView.removeAllViews();
		} else {
			// Remove only the left and right views that are not persistent
			for (int i = leftContainerView.getChildCount() - 1; i >= 0; i--) {
				View v = leftContainerView.getChildAt(i);
				if (!persistentViews.contains(v)) {
					leftContainerView.removeView(v);
				}
			}
			// Runs backward for the same reason as the left loop: each removal shifts the later
			// indices.
			for (int i = rightContainerView.getChildCount() - 1; i >= 0; i--) {
				View v = rightContainerView.getChildAt(i);
				if (!persistentViews.contains(v)) {
					rightContainerView.removeView(v);
				}
			}
		}		
	}
}
