package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Subtracts value from the number held by variable.
 */
public class SubstractValueAction extends BaseValueAction {
}
