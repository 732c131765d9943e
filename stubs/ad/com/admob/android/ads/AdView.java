// Stand-in for the ad SDK's banner view: there is no ad server here, so once it is attached to the
// window it tells its listener that no ad was received.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	AdListener listener;
	public AdView(Context context) {
		super(context);
	}
	public void setAdListener(AdListener l) {
		listener= l;
	}
	/**
	 * Ignored here; the SDK refreshes its ad this often.
	 */
	public void setRequestInterval(int sec) {
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) listener.onFailedToReceiveAd(this);
	}
}
