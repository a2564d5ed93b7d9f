/*
 * Creates AdMob banner views sized to a page item's frame and loads them with test devices from
 * the page. The builder stores the page's test-device string in a keyed tag on the AdView.
 * loadAdInAdView later reads that tag back, so the two calls must run on the same view, build
 * first. buildAdRequest is shared with the interstitial helper.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.banner;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAdMobBannerItem;

/**
 * Builds the AdMob banner of a page item with the ad unit and test devices of its page, and asks
 * for its ad. Both run on the UI thread.
 */
public class AdMobBannerViewBuilder {

	/**
	 * @param rectangle the frame of the item, in pixels; the ad size is the same frame in dp
	 */
	public static AdView buildAdViewForAdMobBannerItem(CatalogPage catalogPage, PageAdMobBannerItem pageAdMobBannerItem, Rectangle rectangle, Activity activity) {
		AdView adView = new AdView(activity);
		adView.setAdUnitId(catalogPage.getAdMobUnitId());
		float density = activity.getResources().getDisplayMetrics().density;
		// Pixels are converted to dp by dividing by density. A 640 x 100 px frame at density 2
		// becomes a 320 x 50 dp ad.
		adView.setAdSize(new AdSize(Math.round(rectangle.getWidth() / density), Math.round(rectangle.getHeight() / density)));
		// The tag holds the page item, so the test devices go in a keyed tag for the ad request.
		adView.setTag(R.id.coi_admob_test_devices, catalogPage.getAdMobTestDevices());
		return adView;
	}

	public static void loadAdInAdView(Activity activity, AdView adView, PageAdMobBannerItem pageAdMobBannerItem) {
		// The cast expects the tag to hold the String that the builder stored; a view not built
		// here has no such tag.
		adView.loadAd(buildAdRequest((String) adView.getTag(R.id.coi_admob_test_devices)));
	}

	/**
	 * @param testDevices device ids separated by commas, semicolons or spaces, or null
	 */
	static AdRequest buildAdRequest(String testDevices) {
		AdRequest.Builder builder = new AdRequest.Builder();
		if (testDevices != null) {
			// The split treats runs of separators as one, so "a, b;c" gives a, b and c. A leading
			// separator yields an empty first element, which the length check skips.
			for (String device : testDevices.split("[,;\\s]+")) {
				if (device.length() > 0)
					builder.addTestDevice(device);
			}
		}
		return builder.build();
	}
}
