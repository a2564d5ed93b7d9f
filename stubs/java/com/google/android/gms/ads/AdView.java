// Stand-in for Google Mobile Ads (play-services-ads) AdView: no ad is ever loaded; the banner is a
// plain grey placeholder with a word on it, sized like the requested ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, unlike the SDK's AdView, which is a ViewGroup and shows no text of its own.
 */
public class AdView extends TextView {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setText("AdMob");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.GRAY);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * The ad size is in dp, as in the real SDK.
	 */
	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth(Math.round(adSize.getWidth() * density));
		setMinimumHeight(Math.round(adSize.getHeight() * density));
	}

	/**
	 * Nothing is requested from any ad service: the placeholder stays as it is.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
