package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Pauses the audio item itemId.
 */
public class PauseAudioAction extends BaseCatalogAction {
}
