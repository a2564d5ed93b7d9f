package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Starts or stops the automatic page turning.
 */
public class ToggleAutoPlayAction extends BaseCatalogAction {
}
