/*
 * Lists the rules of one proxy through a CursorLoader on Provider.RULE_URI filtered by proxyid,
 * and reloads it when the adapter reports a rule removed by id. The proxy id comes from setProxyId
 * or from the hosting activity's "_id" intent extra, read in onCreate whenever the intent has
 * extras. It must be right before the loader is created, because the selection is built once then.
 */
package com.dordador.autoproxy;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dordador.autoproxy_lite.R;

public class RuleListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	static final int RULE_LIST_LOADER = 2;
	private String TAG = "tproxy-RF";
	private RulesCursorAdapter adapter;
	/**
	 * Row id of the proxy whose rules are shown; 0 until set, or -1 when the intent has extras
	 * without "_id".
	 */
	private long proxyId;
	
	public RuleListFragment(){
		android.util.Log.v(TAG, "RuleListFragment()");
		
	}

	public void setProxyId(long proxyId) {
		this.proxyId = proxyId;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.v(TAG, "RuleListFragment onCreate");
		super.onCreate(savedInstanceState);
		
		Bundle data = getActivity().getIntent().getExtras();
		if (data != null){
			// Replaces any value given earlier through setProxyId whenever extras exist.
			proxyId = data.getLong("_id", -1);
		}
		
		String[] from = new String[] {"ruletype"};
	    int[] to =  new int[] {R.id.ruleitem_type};
	    
	    // Now create a cursor adapter and set it to display using our row
	    getLoaderManager().initLoader( RULE_LIST_LOADER, null, this );
	    adapter = new RulesCursorAdapter(
	    		getActivity().getApplicationContext(),
				R.layout.ruleitem,
				null,
				from,
				to,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER );
	    // The adapter reports rule changes through this listener.
	    adapter.setOnRuleChangedListener( getListener() );
	    setListAdapter( adapter );
	    
	    
	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		android.util.Log.v(TAG, "RuleListFragment onActivityCreated");		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	private RuleChangedListener getListener() {		
		// Only removal by id triggers a reload; the other callbacks do nothing here.
		return new RuleChangedListener() {
			
			@Override
			public void removeRule(long ruleToRemove) {
				refreshView();
			}
			
			@Override
			public void removeRule(Rule rule) { }
			
			@Override
			public void removeAllRules(RuleList rules) { }
			
			@Override
			public void addRule(Rule rule) {	}
		};
	}
	
	public void refreshView() {
        Loader<Cursor> loader = getLoaderManager().getLoader( RULE_LIST_LOADER );
        // Reloads only when the loader exists and is started.
        if(loader != null && loader.isStarted())
        	loader.forceLoad();   
    }
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		android.util.Log.v(TAG, "RuleListFragment onCreateLoader");	   
		String[] projection = new String[] {
		    	"_id",
		    	"ruletype",
		    	"skippednetwork",
		    	"forwardedport"
		};
		
		// The selection text is fixed here from proxyId, so a later setProxyId does not change
		// which rows this loader returns.
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				Provider.RULE_URI, projection, 
				"proxyid=" + proxyId, 
				null,
				null);
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		 // swapCursor leaves closing the previous cursor to the loader.
		 adapter.swapCursor(cursor);	
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {	
		adapter.swapCursor(null);
	}
	
}
