package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenmeren.cointeractiveviewer.io.IOVariableListener;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;

/**
 * Applies one conditional property of a page item whenever one of the variables it reads changes.
 * The item's view is looked up in the page container at each change, because the listener is
 * registered before the view is built.
 */
public class PageItemVariableListener implements IOVariableListener {

	private BasePageItem pageItem;
	private Variable variable;
	private ConditionalProperty conditionalProperty;
	private CatalogPage catalogPage;
	private ViewGroup containerView;

	public PageItemVariableListener(BasePageItem pageItem, Variable variable, ConditionalProperty conditionalProperty, CatalogPage catalogPage, ViewGroup containerView) {
		this.pageItem = pageItem;
		this.variable = variable;
		this.conditionalProperty = conditionalProperty;
		this.catalogPage = catalogPage;
		this.containerView = containerView;
	}

	@Override
	public Variable getVariable() {
		return variable;
	}

	/**
	 * Values may be set from other threads (sync server), so the view is changed on the UI thread.
	 */
	@Override
	public void variableValueChanged(Variable variable, String newValue, CatalogPage catalogPage) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			applyProperty();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					applyProperty();
				}
			});
		}
	}

	private void applyProperty() {
		View view = COIUIUtils.searchViewWithItemIdFromViewGroup(pageItem.getItemId(), containerView);
		if (view != null) {
			boolean visible = conditionalProperty.isVisibleForCatalogPage(catalogPage);
			CatalogViewerUtils.changeVisibilityView(view, visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
