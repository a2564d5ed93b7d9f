package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Closes the catalog viewer.
 */
public class ExitCatalogAction extends BaseCatalogAction {
}
