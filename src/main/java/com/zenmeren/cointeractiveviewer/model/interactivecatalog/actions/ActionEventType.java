/*
 * Neither constant is a default here; the constants carry no data.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * When a list of actions runs: on a touch of its item, or when its page is opened.
 */
public enum ActionEventType {
	EVENT_TOUCH,
	OPEN_PAGE
}
