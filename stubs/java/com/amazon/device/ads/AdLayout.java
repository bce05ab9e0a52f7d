/*
 * Stand-in for the Amazon ads SDK (an ad service, not rebuilt here): only the members the app
 * calls. No ad ever loads; a listener is told the load failed.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
	private AdListener listener;

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTimeout(int millis) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		if (listener != null)
			listener.onAdFailedToLoad(this, new AdError());
		return false;
	}

	public void destroy() {
		listener = null;
	}
}
