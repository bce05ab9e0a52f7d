/*
 * Activity with no layout that only logs on creation; it sets no content view and does no further
 * work.
 */
package com.dordador.autoproxy;

import android.app.Activity;
import android.os.Bundle;

public class ToggleProxyActivity extends Activity {
	public static final String TAG = "tproxy";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	android.util.Log.d(TAG,"Works without a gui.");
        super.onCreate(savedInstanceState);
    }
}
