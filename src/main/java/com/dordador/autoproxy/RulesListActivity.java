/*
 * Hosts the rule list for one proxy, whose id arrives in the launching intent's "_id" extra. The
 * options menu navigates back, opens RuleAddActivity for a result, or restores the proxy's default
 * rules, and a returned rule is stored against that proxy id. The list fragment is asked to reload
 * each time the activity starts and after a restore.
 */
package com.dordador.autoproxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

public class RulesListActivity extends SherlockFragmentActivity {
    private static final String TAG = "tproxy-RL";
    
	private Long proxyId;
	private static final int ADD_RULE = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		android.util.Log.v(TAG, "RulesListActivity onCreate");
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ruleslist);
        setTitle(R.string.ruleslist_title);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// A missing "_id" extra gives -1; with no extras at all proxyId stays null.
        	proxyId = extras.getLong("_id", -1);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getSupportMenuInflater().inflate(R.menu.rulelist_options, menu);
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		case R.id.ruleslist_add_button:
			Intent rulesAdd = new Intent( getApplicationContext(), RuleAddActivity.class );
			
			startActivityForResult(rulesAdd, ADD_RULE);
			handled = true;
			break;
		case R.id.ruleslist_restore_button:
			// The reset goes through the proxy record, and the list is then reloaded to show the
			// new rules.
			Proxy proxy = Proxy.findById(getContentResolver(), proxyId);
			proxy.resetRules();
			refreshView();
			handled = true;
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_RULE:
			if (resultCode == Activity.RESULT_OK) {
				String text = data.getStringExtra("text");
				Rule rule = null;
				// Type 0 means the text is a port number and type 1 a host or network string; any
				// other type, or text that does not parse as an integer such as "80a", returns
				// without storing anything.
				switch (data.getIntExtra("type", -1)) {
				case 0:
					try {
						rule = new Rule( Integer.valueOf( text ).intValue() );
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
						return;
					}
					break;
				case 1:
					rule = new Rule( text );
					break;
				default:
					return;
				}
				if (rule != null) {
					Rule.create(getContentResolver(), rule, proxyId);
				}
		    }			
			break;
		}
	}
	
	@Override
	protected void onStart() {
		android.util.Log.v(TAG, "RulesListActivity onStart");
		super.onStart();
		
		refreshView();
	}
		
	public void refreshView() {
		RuleListFragment fragment = (RuleListFragment) getSupportFragmentManager().findFragmentById(R.id.ruleslist_fragment);
		// The fragment is refreshed only once it exists and has created its view, so calls made
		// before that do nothing.
		if (fragment != null)
		if (fragment.getView() != null) {
			fragment.refreshView();
		}
	}

	@Override
	protected void onStop() {
		android.util.Log.v(TAG, "RulesListActivity onStop");
		super.onStop();
	}


}
