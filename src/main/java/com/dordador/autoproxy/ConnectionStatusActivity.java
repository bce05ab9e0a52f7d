/*
 * Shows connection progress for a proxy change in one text line that is refreshed once a second. A
 * broadcast receiver queues text from proxy-changed and progress broadcasts, and a self-reposting
 * handler task shows one queued message per tick, or a countdown when the queue is empty. Once the
 * countdown has run out and nothing is queued, the activity finishes itself. It also loads an ad
 * banner and retries on the next tick whenever a load fails. onDestroy unregisters the receiver,
 * stops the ticks and raises ProxyService.cancelConnection.
 */
package com.dordador.autoproxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.dordador.autoproxy_lite.R;

import java.util.ArrayList;

public class ConnectionStatusActivity extends Activity implements AdListener {
	/**
	 * Id from the last ACTION_RESP broadcast; -1 means no proxy is connected.
	 */
	private long m_connectedProxy = -1;
	
	/**
	 * Ticks so far, one per second; updateTimer derives the countdown from it.
	 */
	private int counter = 0;
	private static final int mWindowSelfCloseTimeout = 15; // seconds
	private static String TAG = "tproxy-ST";
	/**
	 * Static, so every instance shares it; onDestroy clears all of its pending posts.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * FIFO queue: the receiver appends and updateTimer removes from the front, so a burst of
	 * broadcasts is shown one per second.
	 */
	private ArrayList<CharSequence> messages = new ArrayList<CharSequence>();
	
	/**
	 * Reposts itself every 1000 ms and keeps running until onDestroy removes the handler's
	 * callbacks.
	 */
	private Runnable mUpdateTimerTask = new Runnable() {
		public void run() {
			updateTimer();
			mHandler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Tracks the banner so that a new load starts only after a failure, never while one is still
	 * in flight.
	 */
	private enum adLoadState {
		AdLoaded,
		AdLoading,
		AdNotLoaded,
	}
	
	private adLoadState currentAdState = adLoadState.AdNotLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_status);
		TextView tv = (TextView) findViewById(R.id.StatusText);
		tv.setText("");
		// Create Filter
		IntentFilter filter = new IntentFilter(
				ResponseReceiver.ACTION_RESP);
		// One receiver takes both actions and tells them apart in onReceive.
		filter.addAction(ResponseReceiver.ACTION_PROG);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		adView = (AdLayout) findViewById(R.id.adview);
		
		AdTargetingOptions adOptions = new AdTargetingOptions();
		// Set before the request so that the first tick does not start a second load.
		currentAdState = adLoadState.AdLoading;
		Log.i(TAG, "initial adLoad");
		adView.setTimeout(3000);
		adView.setListener(this);	
		adView.loadAd(adOptions);
		
		// First tick after 100 ms, then one each second.
		mHandler.postDelayed(mUpdateTimerTask, 100);
	}
  
	/**
	 * Runs on every tick. With an empty queue the counter goes from 0 to 1 before the text is
	 * built, so the first tick shows 14 and the fifteenth shows 0; on the sixteenth the counter is
	 * 15 and finish() is called.
	 */
	protected void updateTimer() {
		// Close once the timeout has elapsed and every queued message has been shown
		if(counter >= mWindowSelfCloseTimeout && messages.isEmpty())
		{
			finish();
		}
		// Retries only after onAdFailedToLoad has reset the state, so a failing banner is
		// requested again about once a second.
		if(currentAdState == adLoadState.AdNotLoaded){
		Log.i(TAG, "Retrying adLoad");
		currentAdState = adLoadState.AdLoading;
		AdTargetingOptions adOptions = new AdTargetingOptions();
		adView.loadAd(adOptions);
		}
		counter++;	
		
		CharSequence message;
		// Queued messages take priority, so the countdown pauses on screen while messages are
		// pending.
		if(messages.size() > 0){
			message = messages.remove(0);
		}
		else{
			message = getString(R.string.connectionProgress_closing_in,(mWindowSelfCloseTimeout-counter));
		}  
		
		TextView tv = (TextView) this.findViewById(R.id.StatusText);
		tv.setText(message);
	}

	
	protected void onResume() {
		Log.v(TAG, "ProxyListActivity onResume");
		super.onResume();
	}

	/**
	 * Removing the handler's callbacks ends the repeating tick task; without this it would keep
	 * reposting after the activity is gone.
	 */
	protected void onDestroy() {
		Log.v(TAG, "ProxyListActivity onDestroy");
		unregisterReceiver(receiver);
		super.onDestroy();
		adView.destroy();
		mHandler.removeCallbacksAndMessages(null);
		ProxyService.cancelConnection = true;
	}

	/**
	 * An inner class, so it writes straight into the activity's queue. Because it is registered
	 * without a handler, onReceive runs on the main thread, which is the same thread as the tick
	 * task.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		// Intent Actions
		public static final String ACTION_RESP = "com.dordador.autoproxy.PROXY_CHANGED";
		public static final String ACTION_PROG = "com.dordador.autoproxy.PROXY_CONNECTION_PROGRESS";

		@Override
		public void onReceive(Context context, Intent intent) {
			CharSequence message;
			if (intent.getAction().equals(ACTION_RESP)) {
				// A missing "newproxy" extra gives -1, which is reported as disconnected.
				m_connectedProxy = intent.getLongExtra("newproxy",-1);
				if (m_connectedProxy != -1) {
					messages.add(getString(R.string.connectionProgress_connected));
				} else
					messages.add(getString(R.string.connectionProgress_disconnected));
			} else if (intent.getAction().equals(ACTION_PROG)) {
				// Progress text is queued exactly as it arrives in "statMessage".
				message = intent.getStringExtra("statMessage");
				Log.i(TAG,"connectionprogress:"+message);
				messages.add(message);
			}
		}
	}

	private ResponseReceiver receiver;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.connection_status, menu);
		return true;
	}

	@Override
	public void onAdCollapsed(AdLayout adLayout) {
	}

	@Override
	public void onAdExpanded(AdLayout adLayout) {
	}

	@Override
	public void onAdFailedToLoad(AdLayout adLayout, AdError adError) {
		// The next tick sees this state and starts a new load.
		currentAdState = adLoadState.AdNotLoaded;
		Log.i(TAG, "adLoad failed");
	}

	@Override
	public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) {
		currentAdState = adLoadState.AdLoaded;
		Log.i(TAG, "adLoad sucessful");
	}

	private AdLayout adView;  
	
}
