/*
 * Models one iptables rule that either lets TCP traffic to a host through (skipHost) or sends TCP
 * traffic for one port, or for every port, to a local port (forwardPort), and renders it as a
 * shell command line through toString. Instances come from user input or from database rows. The
 * static create and deleteById helpers store and remove rows through a ContentResolver at
 * Provider.RULE_URI, and create reuses an existing row for the same value and proxy instead of
 * inserting a duplicate. create writes the resulting row id back into the Rule, so a later equals
 * comparison sees the stored id.
 */
package com.dordador.autoproxy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class Rule {
	
	private long m_RowId; 
	private String m_skipped_host = "";
	/**
	 * 0 by default, the port given to the port constructor, or -1 meaning all ports.
	 */
	private int m_forwarded_port = 0;
	/**
	 * Command name placed first in every generated line.
	 */
	private String m_iptables = "iptables";
	private int m_destPort;
	private boolean canRedirect;
	/**
	 * Local port that traffic is sent to unless set_destPort changes it; also stored as destport
	 * for new skip-host rows.
	 */
	private static int defaultPort = 8123;
	private Type m_type;

	/*
	 * Enum declaration
	 */
	public static enum Type{
		forwardPort, skipHost
	}

	// instance methods

	/** Constructor for skip host */
	public Rule(String host) {
		// fill in basic fields
		this.m_destPort = defaultPort;
		this.canRedirect = true;
		// specific fields
		m_type = Type.skipHost;
		m_skipped_host = host;

	}

	/** Constructor for forwarded ports */
	public Rule(int port) {
		// fill in basic fields
		this.m_destPort = defaultPort;
		this.canRedirect = true;
		// specific fields

		m_type = Type.forwardPort;
		// A port of 0 or below becomes -1, which toString renders without --dport, matching every
		// TCP port.
		if (port > 0)
			m_forwarded_port = port;
		else
			m_forwarded_port = -1; //catch all ports

	}
	
	/** Compares all attributes of two Rule objects
	 * @param o Object to compare.
	 * @return true if every attribute matches
	 */
	public boolean equals(Object o){
		// Returns false for null or a non-Rule, since the cast or the first getter call throws and
		// the catch leaves result false; canRedirect takes no part in the comparison.
		boolean result = false; 
		try {
			Rule r2 = (Rule) o;
			if (       (r2.get_type()           == this.m_type           ) 
					&& (r2.get_forwarded_port() == this.m_forwarded_port )
					&& (r2.get_destPort()       == this.m_destPort       )
					&& TextUtils.equals(r2.get_skipped_host(), this.m_skipped_host) 
					&& TextUtils.equals(r2.get_iptables(), this.m_iptables)
					&& (r2.get_RowId()          == this.m_RowId	      )  )
				result = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public long get_RowId() {
		return m_RowId;
	}

	public void set_RowId(long rowid) {
		this.m_RowId = rowid;
	}

	/**
	 * Only for ports with forwarding type
	 */
	public void set_redirect(boolean canRedir) {
		canRedirect = canRedir;
	}

	public String toString() {
		String result = "";
		String skipHostRule = "%1$s -t nat -A OUTPUT -p tcp -d %2$s -j ACCEPT";
		String forwardPortRule = "%1$s -t nat -A OUTPUT -p tcp --dport %2$d -j REDIRECT --to %3$d";
		String forwardPortRule_dnat = "%1$s -t nat -A OUTPUT -p tcp --dport %2$d -j DNAT --to-destination 127.0.0.1:%3$d";
		
		String forwardPortRule_socks = "%1$s -t nat -A OUTPUT -p tcp -j REDIRECT --to %2$d";
		String forwardPortRule_dnat_socks = "%1$s -t nat -A OUTPUT -p tcp -j DNAT --to-destination 127.0.0.1:%2$d";
		
		switch (m_type) {
		case forwardPort:
			if (canRedirect){
				if (m_forwarded_port > 0)
					result = String.format(forwardPortRule, m_iptables,
						m_forwarded_port, m_destPort);
				else
					result = String.format(forwardPortRule_socks, m_iptables,
							m_destPort);
			} else {
				if (m_forwarded_port > 0)
					result = String.format(forwardPortRule_dnat, m_iptables,
							m_forwarded_port, m_destPort);
				else
					result = String.format(forwardPortRule_dnat_socks, m_iptables,
							m_destPort);
			}
			break;
		case skipHost:
			// The host passes through shellQuote, so the shell receives it as one quoted word.
			result = String.format(skipHostRule, m_iptables, shellQuote(m_skipped_host));
			break;
		}
		return result;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' to close, escape
	 * and reopen; for example a'b becomes 'a'\''b'. A null value becomes the word null in quotes.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	public Type get_type() {
		return m_type;
	}

	public void set_type(Type m_type) {
		this.m_type = m_type;
	}

	public String get_skipped_host() {
		return m_skipped_host;
	}

	public void set_skipped_host(String m_skipped_host) {
		this.m_skipped_host = m_skipped_host;
	}

	public int get_forwarded_port() {
		return m_forwarded_port;
	}

	public void set_forwarded_port(int m_forwarded_port) {
		this.m_forwarded_port = m_forwarded_port;
	}

	public String get_iptables() {
		return m_iptables;
	}

	public void set_iptables(String m_iptables) {
		this.m_iptables = m_iptables;
	}

	public int get_destPort() {
		return m_destPort;
	}

	/**
	 * Returns this so the call can be chained after a constructor.
	 */
	public Rule set_destPort(int m_destPort) {
		this.m_destPort = m_destPort;
		return this;
	}
	
	
	
	// class methods
	public static String clearAll(){
		// Flushes the whole nat OUTPUT chain, removing every line that toString produced at once.
		return "iptables -t nat -F OUTPUT";
	}
	
	public static int deleteById(ContentResolver cr, long ruleToRemove) {
		// Returns the number of rows the provider reports deleted, 0 when no row has that id.
		return cr.delete(Provider.RULE_URI, "_id" + "=" + ruleToRemove, null);
	}
	
	/**
	 * Returns the id of an existing matching row or of a newly inserted one, or -1 if the type
	 * matches neither case.
	 */
	public static long create(ContentResolver cr, Rule r, long proxyId ){
		long result = -1;
		switch(r.get_type()){
		case forwardPort:
			result = createRule(cr, r.get_forwarded_port(), r.get_destPort(), proxyId);
			r.set_RowId(result);
			break;
		case skipHost:
			result = createRule(cr, r.get_skipped_host(), proxyId);
			r.set_RowId(result);
			break;
		}
		return result;
	}
	
	/**
	 * Reuses the first row for this proxy whose skippednetwork matches network as a LIKE pattern
	 * bound as an argument, so adding the same host twice returns the first row's id instead of
	 * inserting again.
	 */
	private static long createRule(ContentResolver cr, String network, Long proxyId) {
		Cursor mCursor;
		//check if rule already exists
		mCursor = cr.query(Provider.RULE_URI,
				new String[] { "_id",
						"proxyid" },
						"skippednetwork" + " LIKE ?"
						+ " AND " + "proxyid" + "=" + proxyId.toString(),
						new String[] { network },
						null);

		long ruleId;

		if( mCursor != null && mCursor.getCount() > 0 ) {
			mCursor.moveToFirst();
			ruleId = mCursor.getLong(0);
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put("skippednetwork", network);
			initialValues.put("ruletype", Rule.Type.skipHost.name());
			initialValues.put("forwardedport", 0);
			initialValues.put("destport", defaultPort);
			if (proxyId != null) {
				initialValues.put("proxyid", proxyId);
			}

			Uri ruleUri = cr.insert(Provider.RULE_URI, initialValues);

			// parseId reads the id from the last path segment of the URI returned by insert.
			ruleId = ContentUris.parseId(ruleUri);
		}
		if (mCursor != null)
			mCursor.close();
		return ruleId;
	}
	
	/**
	 * Same lookup-or-insert as the host version, keyed on forwardedport and proxyid; destPort is
	 * written only on insert, so an existing row keeps its own destport.
	 */
	private static long createRule(ContentResolver cr, Integer port, Integer destPort, Long proxyId) {
		Cursor mCursor;

		//check if rule already exists
		mCursor = cr.query(Provider.RULE_URI,
				new String[] { "_id",
						"proxyid" },
						"forwardedport" + "=" + port.toString()
						+ " AND " + "proxyid" + "=" + proxyId.toString(),
						null,
						null);


		long ruleId;

		if( mCursor != null && mCursor.getCount() > 0 ) {
			mCursor.moveToFirst();
			ruleId = mCursor.getLong(0);
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put("skippednetwork", "");
			initialValues.put("ruletype", Rule.Type.forwardPort.name());
			initialValues.put("forwardedport", port);
			initialValues.put("destport", destPort);
			if( proxyId != null ) {
				initialValues.put("proxyid", proxyId);
			}

			Uri ruleUri = cr.insert(Provider.RULE_URI, initialValues);

			ruleId = ContentUris.parseId(ruleUri);
		}
		if (mCursor != null)
			mCursor.close();
		return ruleId;
	}
	
}
