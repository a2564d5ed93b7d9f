/*
 * The state is the pending runnables, the page they belong to and a stopped flag.
 * startDelaysForPage cancels whatever is pending and posts one runnable per delayed action on the
 * main looper. Each runnable removes itself from the list before it runs its action through the
 * activity. stop and toggleDelays pause and resume the play, and getPageShown finds the page to
 * resume on.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.os.Handler;
import android.os.Looper;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerStatus;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;

import java.util.ArrayList;

/**
 * Auto-play of a catalog: each auto-trigger action of the page shown is run after its delay
 * (seconds). A delayed go-to-page action opens the next page, whose display starts its own delays,
 * so the catalog plays on from page to page until stopped. Used on the UI thread.
 */
public class CatalogViewerAutoPlayManager {

	private CatalogViewerActivity activity;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<Runnable> pendingDelays = new ArrayList<Runnable>();
	private CatalogPage currentPage;
	private boolean stopped = false;

	public CatalogViewerAutoPlayManager(CatalogViewerActivity activity) {
		this.activity = activity;
	}

	/**
	 * False until stop() is called, so auto-play starts with the first page shown.
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Cancels pending delays and schedules the auto-trigger actions of this page.
	 */
	public void startDelaysForPage(CatalogPage catalogPage) {
		stopped = false;
		stopPendingDelays();
		currentPage = catalogPage;
		// A null page cancels everything and still clears the stopped flag.
		if (catalogPage == null || catalogPage.getAutoTriggerActions() == null)
			return;
		for (final BaseCatalogAction action : catalogPage.getAutoTriggerActions()) {
			Float delay = action.getAutoTriggerDelay();
			if (delay == null)
				continue;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Removed first, so pendingDelays holds only delays still to fire, and
					// toggleDelays sees an empty list once all have run.
					pendingDelays.remove(this);
					activity.processAction(action);
				}
			};
			pendingDelays.add(runnable);
			// Negative delays run at once. A delay of 1.5 seconds posts after 1500 ms; the cast
			// drops any fraction of a millisecond.
			handler.postDelayed(runnable, (long) (Math.max(0f, delay) * 1000));
		}
	}

	/**
	 * Cancels the pending delays; the stopped state is kept.
	 */
	public void stopPendingDelays() {
		for (Runnable runnable : pendingDelays) {
			handler.removeCallbacks(runnable);
		}
		pendingDelays.clear();
	}

	public void stop() {
		stopped = true;
		stopPendingDelays();
	}

	/**
	 * Starts the delays of the page shown now when stopped or idle; stops otherwise.
	 */
	public void toggleDelays() {
		// An empty list also restarts, so toggling on a page whose delays have all fired plays it
		// again instead of stopping.
		if (stopped || pendingDelays.isEmpty())
			startDelaysForPage(getPageShown());
		else
			stop();
	}

	/**
	 * While stopped the activity does not tell this manager about page changes, so the page shown
	 * comes from the viewer status.
	 */
	private CatalogPage getPageShown() {
		COInteractiveViewerStatus status = COInteractiveViewerApplication.getInstance().getCurrentViewerStatus();
		if (currentPage != null && status != null
				&& COInteractiveViewerStatus.SCREEN_CATALOG_VIEWER.equals(status.getScreen())
				&& status.getPageNumber() != null) {
			// The page number from the status is looked up in the catalog of the last page played;
			// when it is not found there, that last page is used.
			CatalogPage page = currentPage.getCatalog().getPage(status.getPageNumber());
			if (page != null)
				return page;
		}
		return currentPage;
	}
}
