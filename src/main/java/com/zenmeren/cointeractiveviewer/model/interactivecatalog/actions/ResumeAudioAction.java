package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Resumes the audio item itemId.
 */
public class ResumeAudioAction extends BaseCatalogAction {
}
