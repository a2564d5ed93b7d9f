/*
 * Only string constants, so that each banner link action is spelled in one place.
 */
package com.zenmeren.cointeractiveviewer;

/**
 * Actions of the "cointeractive://<action>[/<id>]" links that libraries put in their banners.
 */
public class COInteractiveConstants {

	public static final String BUY_CATALOG_ACTION = "buy-catalog";
	public static final String BUY_SUBSCRIPTION_ACTION = "buy-subscription";
	public static final String SHOW_SUBSCRIPTIONS_ACTION = "show-subscriptions";
}
