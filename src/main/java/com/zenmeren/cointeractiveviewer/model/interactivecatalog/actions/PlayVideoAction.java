package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Plays the video item itemId.
 */
public class PlayVideoAction extends BaseCatalogAction {
}
