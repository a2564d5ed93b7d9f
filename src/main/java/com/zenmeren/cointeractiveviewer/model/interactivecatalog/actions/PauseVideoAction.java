package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Pauses the video item itemId.
 */
public class PauseVideoAction extends BaseCatalogAction {
}
