/*
 * Loads an AdMob interstitial for a page and shows it as soon as it arrives. loadingInterstitialAd
 * works as a single-flight guard: it is set before loadAd and cleared in both listener callbacks.
 * Pages reached while it is set are ignored rather than queued.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.banner;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.commons.utils.LogUtils;

/**
 * Shows a full-screen AdMob interstitial for a page that names an ad unit, as soon as the ad has
 * loaded. A page reached while an ad is still loading asks for no other one.
 */
public class AdMobInterstitialBannerHelper {

	private Activity activity;
	/**
	 * Non-null only between loadAd and the loaded or failed callback.
	 */
	private InterstitialAd loadingInterstitialAd;

	public AdMobInterstitialBannerHelper(Activity activity) {
		this.activity = activity;
	}

	public void manageInterstitialBannerForPage(CatalogPage catalogPage) {
		if (loadingInterstitialAd != null)
			return;

		// A fresh InterstitialAd is created for each request; none is kept after it has been
		// shown.
		final InterstitialAd interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(catalogPage.getAdMobUnitId());
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Cleared before showing, so the next page can request another ad while this one
				// is on screen.
				loadingInterstitialAd = null;
				// The ad is not shown if the activity is already closing by the time the load
				// completes.
				if (!activity.isFinishing())
					interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load frees the guard, so the next page tries again.
				loadingInterstitialAd = null;
				LogUtils.d("Interstitial no cargado: " + errorCode);
			}
		});
		// Set before loadAd, so a page change during the load returns early instead of starting a
		// second ad.
		loadingInterstitialAd = interstitialAd;
		interstitialAd.loadAd(AdMobBannerViewBuilder.buildAdRequest(catalogPage.getAdMobTestDevices()));
	}
}
