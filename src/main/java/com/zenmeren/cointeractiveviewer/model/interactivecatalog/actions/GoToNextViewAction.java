package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Goes forward in the page history.
 */
public class GoToNextViewAction extends BaseCatalogAction {
}
