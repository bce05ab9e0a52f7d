/*
 * Shows the stored proxies in a list loaded by a CursorLoader from Provider.PROXY_URI, and hands
 * every user action to the hosting activity, which must implement OnProxySelectedListener. A tap
 * reports the row id, and the long-press menu toggles, edits or deletes that row. m_connectedProxy
 * is read from the "connectedProxy" preference in onCreate and can later be replaced through
 * setConnectedProxy. It is pushed into the adapter and picks the label of the menu's first item.
 * After changing it, callers use refreshView to pass the new value to the adapter and reload the
 * cursor.
 */
package com.dordador.autoproxy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dordador.autoproxy_lite.R;

public class ProxyListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Id of this fragment's loader in its LoaderManager; refreshView looks the loader up by it.
	 */
	static final int PROXY_LIST_LOADER = 1;
	
	private String TAG = "tproxy-PF";
	private ProxyItemCursorAdapter adapter;
	private OnProxySelectedListener proxySelectedListener;
	
	/**
	 * Row id of the connected proxy, compared against list row ids both in the context menu and by
	 * the adapter.
	 */
	long m_connectedProxy;

	public ProxyListFragment(){
		android.util.Log.v(TAG, "ProxyListFragment()");
	}
		
	/**
	 * Pushes the current m_connectedProxy to the adapter first, then forces a reload only if the
	 * loader exists and is started, so a call while the loader is absent or stopped only updates
	 * the adapter.
	 */
	public void refreshView() {
        Loader<Cursor> loader = getLoaderManager().getLoader( PROXY_LIST_LOADER );
        
        //let the adapter know which proxy is connected
        if( adapter != null )
        	adapter.setProxy(m_connectedProxy);
        
        if(loader != null && loader.isStarted())
        	loader.forceLoad();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.v(TAG, "ProxyListFragment onCreate");
		super.onCreate(savedInstanceState);
		
    	SharedPreferences settings_connectedProxy = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    	// Defaults to -1 when the preference has never been written.
    	m_connectedProxy  = settings_connectedProxy.getLong("connectedProxy", -1);

        
		// Only the friendlyname column is bound, into the row's proxyName view; the adapter starts
		// with a null cursor and gets its data in onLoadFinished.
		String[] from = new String[] {"friendlyname"};
	    int[] to = new int[] {R.id.proxyName};
	    
	    // Now create a cursor adapter and set it to display using our row
	    getLoaderManager().initLoader( PROXY_LIST_LOADER, null, this );
	    adapter = new ProxyItemCursorAdapter(
				getActivity().getApplicationContext(),
				R.layout.proxyitem,
				null,
				from,
				to,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER );
	    adapter.setProxy(m_connectedProxy);
	    setListAdapter(adapter);
	    
	    setHasOptionsMenu(true);
	}
	
	public void setConnectedProxy(long id){
		m_connectedProxy = id;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		android.util.Log.v(TAG, "ProxyListFragment onActivityCreated");
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		android.util.Log.v(TAG, "ProxyListFragment onAttach");
		// Fails at attach time with a ClassCastException naming the activity when it does not
		// implement OnProxySelectedListener, since every click and menu action is forwarded to it.
		try {
			proxySelectedListener = (OnProxySelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnProxySelectedListener");
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // id is the row's _id value, which is why onCreateLoader projects that column.
        proxySelectedListener.onProxySelected(id);
							
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo); 
	    

	    // The first item's label depends on whether the long-pressed row is the connected proxy.
	    // The item ids must match the cases in onContextItemSelected.
	    int connectedMenuItemString = (((AdapterView.AdapterContextMenuInfo) menuInfo).id == m_connectedProxy ? 
	    		R.string.context_menu_force_disconnect : R.string.context_menu_force_connect);
	    
	    menu.add(Menu.NONE, ProxyListActivity.CONNECT_PROXY, Menu.NONE, connectedMenuItemString );
	    
	    menu.add(Menu.NONE, ProxyListActivity.EDIT_PROXY, Menu.NONE, R.string.context_menu_edit_proxy);
	    
	    menu.add(Menu.NONE, ProxyListActivity.DELETE_PROXY, Menu.NONE, R.string.context_menu_remove_proxy);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    boolean retVal = true;
	    // These ids are the ones added in onCreateContextMenu; any other id goes to the
	    // superclass.
	    switch (item.getItemId()) {
	        case ProxyListActivity.CONNECT_PROXY:
	        	proxySelectedListener.toggleProxy(info.id);
	            return true;
	        case ProxyListActivity.EDIT_PROXY:
	        	// EditProxyActivity receives the proxy's row id under the "_id" extra.
	        	Intent i = new Intent(getActivity(), EditProxyActivity.class);
				i.putExtra("_id", info.id);
				startActivity(i);
	        	return true;
	        case ProxyListActivity.DELETE_PROXY:
	        	proxySelectedListener.deleteProxy(info.id);
	        	return true;
	        default:
	            retVal = super.onContextItemSelected(item);
	    }
	    return retVal; //normal behaviour
	}
	
	public interface OnProxySelectedListener {
		public void onProxySelected(long rowId);
		public void deleteProxy(long rowId);
		public void toggleProxy(long rowId);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The _id column is required by the cursor adapter and supplies the ids passed to clicks
		// and the context menu.
		String[] projection = new String[] {
		    	"_id",
		    	"friendlyname",
		    	"type"
		};
		
		// No selection, arguments or sort order, so every proxy row is loaded in the provider's
		// default order.
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				Provider.PROXY_URI, projection, null, 
				null,
				null);
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		 // swapCursor leaves closing the old cursor to the loader; context-menu registration and
		 // the empty text are redone on every finished load.
		 adapter.swapCursor(cursor);
		 registerForContextMenu(getListView());
		 setEmptyText( getString(R.string.no_proxies) );
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor that the loader is about to release.
		adapter.swapCursor(null);
	}
}
