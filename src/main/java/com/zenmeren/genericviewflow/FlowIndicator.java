package com.zenmeren.genericviewflow;

import android.view.View;

/**
 * A view that shows where a {@link ViewFlow} is: told of every scroll and of every page switch.
 */
public interface FlowIndicator {

	/** The flow this indicator follows, or null to detach it. */
	public void setViewFlow(ViewFlow viewFlow);

	/** Same arguments as {@link View#onScrollChanged(int, int, int, int)} of the flow. */
	public void onScrolled(int h, int v, int oldh, int oldv);

	/** The flow settled on a new position. */
	public void onSwitched(View view, int position);
}
