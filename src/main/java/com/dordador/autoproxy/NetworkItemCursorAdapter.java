/*
 * Shows each saved network as a list row. The base adapter fills the row's text views from the
 * network columns. getView then reads the row's proxyid, queries the proxies table for that
 * proxy's host and port, and writes them as "host:port" into the networkproxy view. Each displayed
 * row costs one extra provider query, whose cursor is closed before the row is returned.
 */
package com.dordador.autoproxy;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dordador.autoproxy_lite.R;

public class NetworkItemCursorAdapter extends SimpleCursorAdapter {

	private Cursor m_Cursor;
	private Context m_context;
	
	public NetworkItemCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		m_Cursor	= c;
		m_context	= context;
	}
	
	@Override
	public View getView (int pos, View inView, ViewGroup parent) {
		View thisView = super.getView(pos, inView, parent);
		String[] projection = {
				Provider.KEY_PROXY_HOST, 
				Provider.KEY_PROXY_PORT };
		
		// The network cursor is shared by all rows, so it is moved to pos before proxyid is read
		// from it.
		m_Cursor.moveToPosition(pos);
		long proxyId	= m_Cursor.getLong(m_Cursor.getColumnIndex(Provider.KEY_NETWORK_PROXY_ID));
 
		Cursor c		= m_context.getContentResolver().query(Provider.PROXY_URI, projection, "_id=" + proxyId, null, null);
		TextView proxyInfo		= (TextView) thisView.findViewById(R.id.networkproxy);
		if ( null != c && c.getCount() > 0) {
			c.moveToFirst();
			String proxyHost	= c.getString(c.getColumnIndex(Provider.KEY_PROXY_HOST));
			int proxyPort		= c.getInt(c.getColumnIndex(Provider.KEY_PROXY_PORT));
			
			proxyInfo.setText(proxyHost + ":" + proxyPort);
		} else
			// A recycled row keeps no proxy of the network it showed before.
			proxyInfo.setText("");
		if ( null != c )
			c.close();
		return thisView;
	}
}
