// Stand-in for the ad SDK's full-screen ad (the SDK is not served here): loading always succeeds,
// and showing puts up a short toast in place of the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.Toast;

public class InterstitialAd {

	private Context context;
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Loaded at once, where the real ad loads asynchronously.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		Toast.makeText(context, "Ad: " + adUnitId, Toast.LENGTH_SHORT).show();
	}
}
