/*
 * Lists the saved networks from the provider and deletes a network as soon as its row is tapped.
 * fillData queries the networks table, hands the cursor to the activity to manage, and binds it
 * through NetworkItemCursorAdapter. It runs on every onStart and again after each deletion, so the
 * list is rebuilt with a fresh cursor and adapter each time.
 */
package com.dordador.autoproxy;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

public class NetworkListActivity extends SherlockListActivity {
	private static final String TAG = "tproxy-NL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.networklist);
        setTitle(R.string.networklist_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	
    @Override
	protected void onStart() {
    	fillData();
        super.onStart();
	}
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's home (up) button behaves like the back key.
        case android.R.id.home:                	
        	onBackPressed();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The id is the row's _id value from the adapter's cursor; the list is queried again
		// afterwards so the deleted network disappears.
		Network.deleteById(getContentResolver(), id);
		Log.i(TAG, "Removing network id=" + id);
		fillData();
	}
    
    private void fillData () {
    	// _id must be present for the cursor adapter to work, and the adapter reads proxyid for
    	// its proxy lookup; neither column is bound to a view.
    	String[] projection = {
    			Provider.KEY_ROWID, 
    			Provider.KEY_NETWORK_GATEWAY, 
    			Provider.KEY_NETWORK_SERVER_IP, 
    			Provider.KEY_NETWORK_SUBNET,
    			Provider.KEY_NETWORK_SSID,
    			Provider.KEY_NETWORK_PROXY_ID 
    	};
    	Cursor netsCursor = getContentResolver().query(Provider.NETWORK_URI, projection, null, null, null);
    	startManagingCursor(netsCursor);
    	
    	String[] from		= { 
    			Provider.KEY_NETWORK_GATEWAY, 
    			Provider.KEY_NETWORK_SERVER_IP, 
    			Provider.KEY_NETWORK_SUBNET,
    			Provider.KEY_NETWORK_SSID};
    	// Paired with from by index, e.g. serverip fills networkdhcpserver.
    	int[] to			= {
    			R.id.networkgateway,
    			R.id.networkdhcpserver,
    			R.id.networknetmask,
    			R.id.networkSSID,
    	};
    	
    	NetworkItemCursorAdapter networks = new NetworkItemCursorAdapter (this, R.layout.networkitem, netsCursor, from, to);
    	setListAdapter(networks);
    }

    
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	
}
