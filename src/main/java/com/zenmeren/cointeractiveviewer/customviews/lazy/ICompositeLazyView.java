package com.zenmeren.cointeractiveviewer.customviews.lazy;

import com.zenmeren.cointeractiveviewer.model.Rectangle;

import java.util.List;

/**
 * A lazy view made of lazy children (tiles) that are shown and disposed one by one.
 */
public interface ICompositeLazyView extends ILazyView {

	/**
	 * @return the live list of the children lazy views
	 */
	List<ILazyView> getChildrenLazyViews();

	/**
	 * @return the rectangle of the child inside this view, or null for an unknown child
	 */
	Rectangle getRelativeRectangleForChild(ILazyView lazyView);
}
