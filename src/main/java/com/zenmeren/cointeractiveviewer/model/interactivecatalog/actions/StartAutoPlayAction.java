package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Starts the automatic page turning of the current page.
 */
public class StartAutoPlayAction extends BaseCatalogAction {
}
