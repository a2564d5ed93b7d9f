package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Shows or hides the viewer menu.
 */
public class ToggleMenuAction extends BaseCatalogAction {
}
