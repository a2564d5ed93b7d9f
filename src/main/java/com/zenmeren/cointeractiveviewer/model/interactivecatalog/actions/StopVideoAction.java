package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Stops the video item itemId.
 */
public class StopVideoAction extends BaseCatalogAction {
}
