/*
 * ActionBarBaseActivity calls these from its search view callbacks and from hideSearchView.
 */
package com.zenmeren.cointeractiveviewer.activities;

/**
 * Receives what the user does in the action bar's search view.
 */
public interface ISearchListener {

	void onSearchViewClosed();

	void onSearchViewSubmit(String query);

	void onSearchViewTextChanged(String text);
}
