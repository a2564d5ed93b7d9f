package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Adds value to the number held by variable.
 */
public class AddValueAction extends BaseValueAction {
}
