/*
 * Stand-in for the Amazon ads SDK (an ad service, not rebuilt here): only the members the app
 * calls. No ad ever loads; a listener is told the load failed.
 */
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(AdLayout view, AdProperties properties);

	void onAdFailedToLoad(AdLayout view, AdError error);

	void onAdExpanded(AdLayout view);

	void onAdCollapsed(AdLayout view);
}
