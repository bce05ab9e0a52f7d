/*
 * Stand-in for the Amazon ads SDK (an ad service, not rebuilt here): only the members the app
 * calls. No ad ever loads; a listener is told the load failed.
 */
package com.amazon.device.ads;

public class AdError {
}
