/*
 * Binds stored proxy rows to list items: SimpleCursorAdapter fills the mapped columns, then each
 * row gets an icon and a count of associated networks. The icon depends on the row's type and on
 * whether its id matches the one given to setProxy.
 */
package com.dordador.autoproxy;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.autoproxy_lite.R;

public class ProxyItemCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Kept in step with swapCursor so getView reads the cursor the list is showing.
	 */
	private Cursor m_Cursor;
	private long m_ConnectedProxy;
	private Context mContext;
    
	@Override
	public Cursor swapCursor(Cursor c) {
		m_Cursor = c;
		return super.swapCursor(c);
	}

	/**
	 * Only stores the id; icons change when rows are next drawn.
	 */
	public void setProxy(long proxyId) {
		this.m_ConnectedProxy = proxyId;
	}
	public ProxyItemCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		m_Cursor = c;
		mContext = context;
	}
	
	@Override
	public View getView (int pos, View inView, ViewGroup parent) {
	    View thisView = super.getView(pos, inView, parent);
	    // Moves the cursor to this row before reading type and _id.
	    m_Cursor.moveToPosition(pos);
	    String proxyType = m_Cursor.getString(m_Cursor.getColumnIndex("type"));
	    long proxyId = m_Cursor.getLong(m_Cursor.getColumnIndex("_id"));
	    ImageView proxyIcon = (ImageView)thisView.findViewById(R.id.proxyIcon);
	    TextView connectedNetworks = (TextView)thisView.findViewById(R.id.proxy_connected_networks);
	    // Loads the full proxy, then queries its networks, so drawing each row runs at least two
	    // provider queries.
	    Proxy p = Proxy.findById(mContext.getContentResolver(), proxyId);
	    int networkCount = p.getAssociatedNetworkCount(mContext.getContentResolver());
	    
	    connectedNetworks.setText(mContext.getString(R.string.associated_networks, networkCount));
	    if(proxyType.equals("http")) {
	    	if (proxyId == m_ConnectedProxy) {
	    		proxyIcon.setImageResource(R.drawable.proxy_http_connected);
	    	} else {
	    		proxyIcon.setImageResource(R.drawable.proxy_http);
	    	}
	    } else if (proxyType.equals("socks")) {
	    	if (proxyId == m_ConnectedProxy) {
	    		proxyIcon.setImageResource(R.drawable.proxy_socks_connected);
	    	} else {
	    		proxyIcon.setImageResource(R.drawable.proxy_socks);
	    	}
	    } else if (proxyType.equals("pac")) {
	    	if (proxyId == m_ConnectedProxy) {
	    		proxyIcon.setImageResource(R.drawable.proxy_pac_connected);
	    	} else {
	    		proxyIcon.setImageResource(R.drawable.proxy_pac);
	    	}
	    } else {
	    	// Any other type, ntlm among them, gets the ntlm icons.
	    	if (proxyId == m_ConnectedProxy) {
	    		proxyIcon.setImageResource(R.drawable.proxy_ntlm_connected);
	    	} else {
	    		proxyIcon.setImageResource(R.drawable.proxy_ntlm);
	    	}
	    }
	    return thisView;
	}
}
