package com.zenmeren.cointeractiveviewer.model.pageitem;

/**
 * An AdMob banner in the item frame, with the ad unit and test devices of its page.
 */
public class PageAdMobBannerItem extends BasePageItem {
}
