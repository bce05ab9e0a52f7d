/*
 * Listens for Wi-Fi supplicant, Wi-Fi network and general connectivity broadcasts and, on selected
 * transitions, starts ProxyService with the "proxyActionAuto" action so the service can react to
 * the new network. Package replacement is only logged.
 */
package com.dordador.autoproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiReceiver extends BroadcastReceiver {
	private static final String TAG = "tproxy-WR";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			Log.d(TAG, "BroadCastReceiver (SUPPLICANT_CONNECTION_CHANGE_ACTION) activated. Connected State = " + connected);
			// Only a lost supplicant connection triggers the service; gaining one is left to the
			// network state broadcast below.
			if (!connected) {
				Intent serviceIntent = new Intent(context, ProxyService.class);
				serviceIntent.setAction("proxyActionAuto");
				Log.d(TAG, "Starting service from BroadCastReceiver. Connected State = " + connected);
				context.startService(serviceIntent);
			}
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			Log.d(TAG, "BroadCastReceiver (NETWORK_STATE_CHANGED_ACTION) activated. State = " + netInfo.getState());
			// Intermediate states such as connecting or disconnecting are ignored; the service
			// runs once Wi-Fi is fully connected or fully disconnected.
			if (netInfo.isConnected() || netInfo.getState() == State.DISCONNECTED) {
				Intent serviceIntent = new Intent(context, ProxyService.class);
				serviceIntent.setAction("proxyActionAuto");
				Log.d(TAG, "Starting service from BroadCastReceiver. State = " + netInfo.getState());
				context.startService(serviceIntent);
			}
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Connectivity broadcasts carry their NetworkInfo under ConnectivityManager's key
			// rather than WifiManager's.
			NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			
			Log.d(TAG, "BroadCastReceiver (CONNECTIVITY_ACTION) activated. State = " + netInfo.getState() + " " + netInfo.getTypeName() + "=" + netInfo.getExtraInfo());
			// Any mobile change starts the service whatever its state, while other network types
			// such as Wi-Fi are left to the branches above.
			if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Intent serviceIntent = new Intent(context, ProxyService.class);
				serviceIntent.setAction("proxyActionAuto");
				Log.d(TAG, "Starting service from BroadCastReceiver. Mobile state = " + netInfo.getState());
				context.startService(serviceIntent);
			}

		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Log.d(TAG, "BroadCastReceiver (ACTION_PACKAGE_REPLACED) activated.");
		}
	}

}
