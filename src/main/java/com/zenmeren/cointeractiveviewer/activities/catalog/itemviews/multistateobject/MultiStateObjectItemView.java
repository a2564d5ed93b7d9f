package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.multistateobject;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zenmeren.cointeractiveviewer.activities.catalog.screenrenderer.CatalogPageRenderer;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObject;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObjectItem;

import java.util.HashMap;

/**
 * This container shows one object at a time among the ones loaded in its children. We can
 * change from one object to another calling the methods that are provided in this class.
 */
public class MultiStateObjectItemView extends AbsoluteLayout {

	/**
	 * One view per state, keyed by its PageMultiStateObject, all rendered with this layout as
	 * parent.
	 */
	private HashMap<PageMultiStateObject, View> viewsHash = new HashMap<PageMultiStateObject, View>();

	private PageMultiStateObject currentObject;

	private PageMultiStateObjectItem pageMultiStateObjectItem;
	private Rectangle rectangle;
	private int numStateSelected = 0;
	private CatalogPage catalogPage;

	/**
	 * Constructor that loads current AbsoluteLayout and its children, and shows the default state
	 * if there is one.
	 * 
	 * @param context
	 * @param pageMultiStateObjectItem
	 *            reference to access its configuration params
	 * @param rectangle
	 *            the frame coordinates inside the global layout
	 * @param pageRenderer
	 *            for rendering the children
	 * @param catalogPage
	 * 			  The current page the AbsoluteLayout is being loaded on it.
	 */
	public MultiStateObjectItemView(Context context, PageMultiStateObjectItem pageMultiStateObjectItem, Rectangle rectangle, CatalogPageRenderer pageRenderer, CatalogPage catalogPage) {
		super(context);
		this.rectangle = rectangle;
		this.pageMultiStateObjectItem = pageMultiStateObjectItem;
		this.catalogPage = catalogPage;

		configureChildren(pageRenderer);
	}

	/**
	 * Renders the children defined that will be shown by the container one at a time.
	 * 
	 * @param pageRenderer
	 */
	private void configureChildren(CatalogPageRenderer pageRenderer) {

		for (PageMultiStateObject multiStateObject : pageMultiStateObjectItem.getMultiStateObjects()) {
			View v = pageRenderer.renderPageItemInView(multiStateObject.getPageItem(), this, catalogPage);
			viewsHash.put(multiStateObject, v);
			// Every state starts hidden: setState shows the one that is current.
			if (v != null)
				v.setVisibility(View.INVISIBLE);
		}

		// Without a default state, currentObject stays null and numStateSelected stays 0 until
		// setState finds a match.
		if (pageMultiStateObjectItem.getDefaultMultiStateObject() != null) {
			setState(pageMultiStateObjectItem.getDefaultMultiStateObject().getStateName());
		}
	}

	/**
	 * Changes the current object that is being shown in the group of children.
	 * 
	 * @param stateName
	 */
	public void setState(String stateName) {
		// The old state is hidden, and a lazy view disposed, before any match is searched. An
		// unknown name therefore leaves no state shown and keeps the old index.
		if (currentObject != null) {
			View view = viewsHash.get(currentObject);
			view.setVisibility(View.INVISIBLE);

			if (view instanceof ILazyView) {
				((ILazyView) view).disposeViewAndViewNotShown();
			}
		}

		for (int i = 0; i < pageMultiStateObjectItem.getMultiStateObjects().size(); i++) {
			PageMultiStateObject foundMultiStateObject = pageMultiStateObjectItem.getMultiStateObjects().get(i);
			// The loop doesn't stop at the first match. With duplicate names every match is made
			// visible, and the last one becomes current.
			if (foundMultiStateObject.getStateName().equals(stateName)) {

				numStateSelected = i;
				View view = viewsHash.get(foundMultiStateObject);
				viewsHash.get(foundMultiStateObject).setVisibility(View.VISIBLE);
				if (view instanceof ILazyView) {
					((ILazyView) view).showViewAndViewShown();
				}

				currentObject = foundMultiStateObject;
			}
		}

	}

	/**
	 * Shows the next object in the view.
	 * @param stopInLast whether the view should stay on the last object instead of returning to the first one.
	 * 
	 */
	public void goToNextState(boolean stopInLast) {
		// Wraps to the first state unless stopInLast is set. For example, with 3 states, index 2
		// goes to index 0.
		if (numStateSelected >= (pageMultiStateObjectItem.getMultiStateObjects().size() - 1)) {
			
			if (!stopInLast) {
				setState(pageMultiStateObjectItem.getMultiStateObjects().get(0).getStateName());	
			}
						

		} else {
			setState(pageMultiStateObjectItem.getMultiStateObjects().get(numStateSelected + 1).getStateName());

		}
	}

	/**
	 * Shows the previous object in the view.
	 * @param stopInFirst whether the view should stay on the first object instead of returning to the last one.
	 * 
	 */
	public void goToPreviousState(boolean stopInFirst) {
		// Wraps to the last state unless stopInFirst is set. For example, with 3 states, index 0
		// goes to index 2.
		if (numStateSelected == 0) {
			if (!stopInFirst) {
				setState(pageMultiStateObjectItem.getMultiStateObjects().get(pageMultiStateObjectItem.getMultiStateObjects().size() - 1).getStateName());
			}
		} else {
			setState(pageMultiStateObjectItem.getMultiStateObjects().get(numStateSelected - 1).getStateName());

		}
	}

	/**
	 * @return the hash where the views are referenced for rendering the children.
	 */
	public HashMap<PageMultiStateObject, View> getViewsHash() {
		// Returns the live map itself, so changes made by callers affect setState.
		return viewsHash;
	}
	
	
}
