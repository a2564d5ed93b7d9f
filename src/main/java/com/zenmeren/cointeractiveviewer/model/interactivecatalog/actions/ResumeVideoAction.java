package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Resumes the video item itemId.
 */
public class ResumeVideoAction extends BaseCatalogAction {
}
