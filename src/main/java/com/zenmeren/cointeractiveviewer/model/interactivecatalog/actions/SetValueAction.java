package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Sets variable to value.
 */
public class SetValueAction extends BaseValueAction {
}
