package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Stops the automatic page turning.
 */
public class StopAutoPlayAction extends BaseCatalogAction {
}
