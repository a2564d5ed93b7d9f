package com.zenmeren.cointeractiveviewer.model.pageitem;

/**
 * An invisible touch area that runs its EVENT_TOUCH actions.
 */
public class PageButtonItem extends BasePageItem {
}
