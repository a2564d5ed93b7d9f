/*
 * One callback serves every text menu; menuTypeId tells which one fired.
 */
package com.zenmeren.cointeractiveviewer.menu.listeners;

/**
 * Receives the entry chosen in a text menu: the menu type id and the entry's (translated) label.
 */
public interface IOnListItemSelected {
	public void onListItemSelected(String menuTypeId, String itemLabel);
}
