// Stand-in for the ad SDK's listener (no registry serves the SDK, and no ad service is to be had here).
package com.admob.android.ads;

public interface AdListener {
	void onFailedToReceiveAd(AdView view);
	void onFailedToReceiveRefreshedAd(AdView view);
	void onReceiveAd(AdView view);
	void onReceiveRefreshedAd(AdView view);
}
