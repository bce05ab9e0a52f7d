/*
 * Models one proxy entry (host, port, type, optional credentials, display name and a rule list)
 * and stores it through the app's content provider. Static helpers insert, load, update and delete
 * proxy rows together with the rule and network rows that point at them. A loaded proxy carries
 * listeners that write changes reported by its setters, and each rule added or removed, back to
 * storage, so callers should edit it through setters, addRule, removeRule and changeType. It also
 * builds shell text of iptables commands from a clearing step, a self rule for its own host and
 * port, and its rules.
 */
package com.dordador.autoproxy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Proxy {
    private long m_RowId;
    private String m_Host;
    private int m_Port;
    private String m_Type;
    private String m_Username;
    private String m_Password;
    private boolean m_AuthRequired;
    private String m_friendlyName;
    /**
     * Replaced wholesale by setRules and by removeAllRules, so a list obtained earlier from
     * getRules is no longer this proxy's list after a type change.
     */
    private RuleList m_rules;
    
    public static final int START = 0;
    public static final int STOP = 1;
    public static final int AUTO = 2;
	public static final String ACTION_START = "proxyActionStart";
	public static final String ACTION_STOP = "proxyActionStop";
	public static final String ACTION_AUTO = "proxyActionAuto";
	public static int HTTP = 0;
	public static int SOCKS = 1;
	/**
	 * Neither list is carried over by clone; proxyFromCursor registers one listener in each.
	 */
	private List<ProxyChangedListener> listeners = new ArrayList<ProxyChangedListener>();
	private List<RuleChangedListener> ruleListeners = new ArrayList<RuleChangedListener>();
	/**
	 * Any type other than http, socks, ntlm or pac falls back to http, and type must not be null.
	 * Default rules are added before any listener exists, so nothing is stored here.
	 */
	public Proxy(String host, int port, String type) {
		m_rules = new RuleList();
		m_Host = "";
		m_Type = "";
        m_Username = "";
        m_Password = "";
        m_friendlyName = "";
		m_Host = host;
		m_Port = port;
		setFriendlyName();
		if (type.equals("http") || type.equals("socks") || type.equals("ntlm") || type.equals("pac")) {
			m_Type = type;
		} else {
			m_Type = "http";
		}
		m_AuthRequired = false;
		AddDefaultRules();
	}

	/**
	 * Derived from host and port, e.g. host proxy with port 3128 gives proxy:3128, while port 0
	 * gives just proxy.
	 */
	private void setFriendlyName() {
		if (m_Port != 0)
			m_friendlyName = m_Host + ":" + m_Port;
		else
			m_friendlyName = m_Host;
	}
	
	/**
	 * Auth turns on only when both user and pass are non-null and non-blank after trimming; user
	 * bob with pass of two spaces leaves both empty and auth false.
	 */
	public Proxy(String host, int port, String type, String user, String pass) {
		this(host, port, type);
		if (user != null && !user.trim().equals("") && pass != null && !pass.trim().equals("")) {
			m_Username = user;
			m_Password = pass;
			m_AuthRequired = true;
		}
	}
	
	/**
	 * Counts network rows whose proxyid equals this proxy's row id; only _id is fetched because
	 * only the row count is used.
	 */
	public int getAssociatedNetworkCount(ContentResolver cr) {
		final String[] projection = new String[] { "_id" };
		Cursor c = cr.query(Provider.NETWORK_URI, projection, "proxyid=" + m_RowId, null, null);
		int totalCount = c.getCount();
		c.close();
		return totalCount;
	}
	
	public static long createProxy(ContentResolver cr, String host, int port, String type, String user, String pass) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("host", host);
		initialValues.put("port", port);
		initialValues.put("type", type);
		initialValues.put("user", user);
		initialValues.put("pass", pass);
		// This object gives the auth flag (on when both credentials are non-blank) and the
		// default rules for the type, which are stored under the new row id.
		final Proxy p = new Proxy(host, port, type, user, pass);
		initialValues.put("auth", p.getAuth());
		
		// The insert comes first so the row id exists before the rules that refer to it are
		// written.
		Uri proxyUri = cr.insert(Provider.PROXY_URI, initialValues);
		long id = ContentUris.parseId(proxyUri);
		// p has no listeners, so this only sets the field.
		p.setRowId(id);
		for (final Rule r : p.getRules()) {
			Rule.create(cr, r, id);
		}
		return id;
	}
	
	/**
	 * Rules and networks that refer to the proxy are removed before its row; the return value
	 * counts only proxy rows, so 0 means no proxy had this id.
	 */
	public static int deleteById(ContentResolver cr, long proxyId) {
		// delete associated rules and networks
		cr.delete(Provider.RULE_URI, "proxyid=" + proxyId, null);
		cr.delete(Provider.NETWORK_URI, "proxyid=" + proxyId, null);
		return cr.delete(Provider.PROXY_URI, "_id=" + proxyId, null);
	}
	
	/**
	 * Returns null when no row has this id.
	 */
	public static Proxy findById(ContentResolver cr, long id) {
		Proxy result = null;
		String[] projection = new String[] { "_id", "host", "port", "type", "auth", "user", "pass", "friendlyname" };
		Cursor c = cr.query(Provider.PROXY_URI, projection, "_id=" + id, null, null);
		result = proxyFromCursor(cr, c);
		c.close();
		return result;
	}
	
	/**
	 * Reads only the first row. The setters run before any listener is registered, so loading
	 * writes nothing back; the rule listener captures cr and the row id, which ties each new rule
	 * to this proxy.
	 */
	private static Proxy proxyFromCursor(final ContentResolver cr, Cursor mCursor) {
		Proxy result = null;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();

			final Long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			String host = mCursor.getString(mCursor.getColumnIndex("host"));
			int port = mCursor.getInt(mCursor.getColumnIndex("port"));
			boolean auth = mCursor.getInt(mCursor.getColumnIndex("auth")) > 0;
			String type = mCursor.getString(mCursor.getColumnIndex("type"));
			String user = mCursor.getString(mCursor.getColumnIndex("user"));
			String pass = mCursor.getString(mCursor.getColumnIndex("pass"));
			String name = mCursor.getString(mCursor.getColumnIndex("friendlyname"));
			result = new Proxy(host, port, type);
			result.setAuth(auth);
			result.setUsername(user);
			result.setPassword(pass);
			result.setName(name);
			result.setRowId(id);
			result.setRules(RuleList.getByProxyId(cr, id));
			// persist later changes of this proxy and its rules
			result.registerOnProxyChangedListener(new ProxyChangedListener() {
				@Override
				public void updateItem(Proxy proxy, Object newValue) {
					Proxy.updateProxy(cr, proxy.getRowId(), proxy.getHost(), proxy.getPort(), proxy.getType(), proxy.getAuth(), proxy.getUsername(), proxy.getPassword(), proxy.getName());
				}
			});
			result.registerOnRuleChangedListener(new RuleChangedListener() {
				
				@Override
				public void removeRule(long id) {
				}
				
				@Override
				public void removeRule(Rule rule) {
					Rule.deleteById(cr, rule.get_RowId());
				}
				
				@Override
				public void removeAllRules(RuleList rules) {
					for (final Rule r : rules) {
						Rule.deleteById(cr, r.get_RowId());
					}
				}
				
				@Override
				public void addRule(Rule rule) {
					// Uses the id captured at load time, not the proxy's current row id.
					Rule.create(cr, rule, id);
				}
			});
		}
		return result;
	}
	
	/**
	 * Writes every column, friendlyname included, and returns true when at least one row matched
	 * rowId.
	 */
	public static boolean updateProxy(ContentResolver cr, long rowId, String host, int port, String type, boolean auth,
			String user, String pass, String name) {
		ContentValues args = new ContentValues();
		args.put("host", host);
		args.put("port", port);
		args.put("type", type);
		args.put("auth", auth);
		args.put("user", user);
		args.put("pass", pass);
		args.put("friendlyname", name);
		return cr.update(Provider.PROXY_URI, args, "_id=" + rowId, null) > 0;
	}
	
	/**
	 * Adds three private IPv4 ranges, then port rules by type: socks gets one Rule(-1), any other
	 * type gets 80, plus 443 and 5228 with destination port 8124. Each goes through addRule, so
	 * listeners registered by then store them.
	 */
	public void AddDefaultRules() {
		addRule(new Rule("192.168.0.0/16"));
		addRule(new Rule("10.0.0.0/8"));
		addRule(new Rule("172.16.0.0/12"));
		if (m_Type.equals("socks")) {
			addRule(new Rule(-1));
		} else {
			addRule(new Rule(80));
			addRule(new Rule(443).set_destPort(8124));
			addRule(new Rule(5228).set_destPort(8124));
		}		
	}
	
    public void setRules(RuleList rules) {
		this.m_rules = rules;
	}

	/**
	 * The copy has no listeners, so its setters store nothing, yet it holds the same RuleList
	 * object, so rules added through the copy also appear in this proxy.
	 */
	public Proxy clone() {
    	Proxy result = new Proxy(this.m_Host, this.m_Port,this.m_Type);
    	result.setUsername(this.m_Username);
    	result.setPassword(this.m_Password);
    	result.setRowId(this.m_RowId);
        result.setAuth(this.m_AuthRequired);
        result.setName(this.m_friendlyName);
        result.setRules(this.m_rules);
    	return result;
    }
    
    public static Proxy getLocalNTLMProxy() {
    	Proxy p = new Proxy("127.0.0.1", 8100, "http");
    	p.setRowId(-1);
    	return p;
    }

    public Long getRowId() {
		return m_RowId;
	}

	/**
	 * Unlike the other setters, this notifies even when the id is unchanged.
	 */
	public void setRowId(long id) {
		this.m_RowId = id;
		onProxyChanged(this, id);
	}

	public String getHost() {
		return m_Host;
	}

	/**
	 * Also rebuilds the friendly name from host and port, replacing one set through setName.
	 */
	public void setHost(String host) {
		if (!this.m_Host.equals(host)) {
			this.m_Host = host;
			setFriendlyName();
			onProxyChanged(this, host);
		}
	}

	public int getPort() {
		return m_Port;
	}

	public void setPort(int port) {
		if (port != this.m_Port) {
			this.m_Port = port;
			setFriendlyName();
			onProxyChanged(this, port);
		}
	}

	public String getType() {
		return m_Type;
	}

	/**
	 * Rules stay as they are, unlike changeType.
	 */
	public void setType(String type) {
		if (!this.m_Type.equals(type)) {
			this.m_Type = type;
			onProxyChanged(this, type);
		}
	}

	/**
	 * Rules are reset before the type change is reported: stored rules are deleted, defaults for
	 * the new type are created through addRule, and then the proxy row is updated.
	 */
	public void changeType(String type) {
		if (!this.m_Type.equals(type)) {
			this.m_Type = type;
			resetRules();
			onProxyChanged(this, type);
		}
	}
	
	public String getUsername() {
		return m_Username;
	}
	public void setUsername(String username) {
		if (!this.m_Username.equals(username)) {
			this.m_Username = username;
			onProxyChanged(this, username);
		}
	}
	public String getPassword() {
		return m_Password;
	}
	public void setPassword(String password) {
		if (!this.m_Password.equals(password)) {
			this.m_Password = password;
			onProxyChanged(this, password);
		}
	}
	
	public boolean getAuth() {
		return m_AuthRequired;
	}
	
	public void setAuth(boolean auth) {
		if (auth != this.m_AuthRequired) {
			this.m_AuthRequired = auth;
			onProxyChanged(this, this.m_AuthRequired);
		}
	}

	public String getName() {
		return m_friendlyName;
	}

	/**
	 * No listener is called here, unlike the other setters.
	 */
	public void setName(String friendlyName) {
		if (!this.m_friendlyName.equals(friendlyName)) {
			this.m_friendlyName = friendlyName;
		}
	}
	

	/**
	 * A listener already present by equals is not added again.
	 */
	public void registerOnProxyChangedListener(ProxyChangedListener p){
		if (!listeners.contains(p)) listeners.add(p);
	}
	
	private void onProxyChanged(Proxy proxy, Object newValue) {
		for(ProxyChangedListener listener : listeners) {
			listener.updateItem(proxy, newValue);
		}
	}
	
	public void registerOnRuleChangedListener(RuleChangedListener p){
		if (!ruleListeners.contains(p)) ruleListeners.add(p);
	}
	
	private void onRuleAdded(Rule rule) {
		for(int i = 0; i < ruleListeners.size(); i++) {
			ruleListeners.get(i).addRule(rule);
		}
	}
	
	private void onRuleRemoved(Rule rule) {
		for(RuleChangedListener listener : ruleListeners) {
			listener.removeRule(rule);
		}
	}
	
	public RuleList getRules() {
		return m_rules;
	}
	
	/**
	 * Listeners hear of the rule only when the list reports that it accepted it.
	 */
	public boolean addRule(Rule newRule) {
		boolean added = false;
		if (m_rules.add(newRule)) {
			onRuleAdded(newRule);
			added = true;
		}
		return added;
	}

	/**
	 * With no rules the self rule is empty, leaving a blank line between the clearing text and the
	 * rule text.
	 */
	public String getIptablesCommand() {    	
    	return Rule.clearAll() + "\n" +
    			getSelfRule() + "\n" +
    			m_rules.toString();
	}

	/**
	 * Turns redirect off on every rule in the list before building, so the change stays on the
	 * rules for later calls and for any proxy sharing the list.
	 */
	public String getDnatIptablesCommand() {
    	
    	for(final Rule rule : m_rules) {
    		rule.set_redirect(false);
    	}
    	return getIptablesCommand();

	}
    
    public boolean removeRule(Rule oldRule) {
		boolean removed = false;
		if (m_rules.remove(oldRule)) {
			onRuleRemoved(oldRule);
			removed = true;
		}
		return removed;
	}
    
	private String getSelfRule() {
		return m_rules.size() > 0 ? String.format(Locale.US,
				"%1$s -t nat -A OUTPUT -p tcp --dport %2$d -d %3$s -j ACCEPT", 
				m_rules.get(0).get_iptables(), 
				m_Port, 
				shellQuote(m_Host)) : "";
	}

	/**
	 * Each embedded quote becomes close quote, escaped quote, reopen, so the shell sees one
	 * literal word: a'b becomes 'a'\''b', and null becomes 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	public void resetRules() {
		this.removeAllRules();
		this.AddDefaultRules();
	}
	
	/**
	 * Listeners receive the old list before it is replaced, so they can delete its stored rows.
	 */
	private void removeAllRules() {		
		for(RuleChangedListener listener : ruleListeners) {
			listener.removeAllRules(m_rules);
		}
		m_rules = new RuleList();
	}

}
