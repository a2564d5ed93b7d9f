package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Goes back in the page history.
 */
public class GoToPreviousViewAction extends BaseCatalogAction {
}
