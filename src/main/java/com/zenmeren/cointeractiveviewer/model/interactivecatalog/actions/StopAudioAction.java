package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Stops the audio item itemId.
 */
public class StopAudioAction extends BaseCatalogAction {
}
