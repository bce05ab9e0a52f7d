package com.dordador.autoproxy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.dordador.autoproxy_lite.R;
import com.ziesemer.utils.pacProxySelector.PacProxySelector;

import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.mozilla.javascript.EcmaError;

/**
 * Work arrives as intents on the IntentService worker thread, while notification and preference
 * callbacks run through the Handler and the listener.
 */
public class ProxyService extends IntentService
{
	// Extras published in broadcast
	public static final String PARAM_NEW_PROXY = "newproxy";
	/**
	 * Text of each progress step, sent with the PROXY_CONNECTION_PROGRESS broadcast.
	 */
	public static final String PARAM_STATUS_MESSAGE= "statMessage";
	
	//Result Codes
	public static final int RESULT_PROXY_CONNECTED = 0;
	public static final int RESULT_PROXY_CONNECT_FAILED = 1;
	public static final int RESULT_PROXY_DISCONNECT_FAILED = 6;
	public static final int RESULT_REDIRECT_FAILED = 2;
	public static final int RESULT_PROXY_NOT_FOUND = 3;
	public static final int RESULT_MALFORMED_PROXY = 4;
	public static final int RESULT_PROXY_DISCONNECTED = 5;
	
	private static final String TAG = "tproxy-PS";
	
	/**
	 * Last failure set by alert, readable by a bound client through ProxyBinder.getService.
	 */
	public String errorMessage = "";
	public int errorCode;	
	
	private NotificationManager mNM;
	/**
	 * Row id of the active proxy, or -1 for none; loaded in onCreate and written back to
	 * preferences after each intent.
	 */
	private Long m_connectedProxy;
	
	// Default notification ID
	private int NOTIFICATION = R.string.proxy_service_started;
	
	/**
	 * Rebuilt by every showNotification call; updateNotificationDetails restyles and reposts it,
	 * so it must be built first.
	 */
	private NotificationCompat.Builder mBuilder;
	
	/**
	 * Kept so the traffic view can use it as summary text.
	 */
	private String notificationMessage;
	
	/**
	 * Static so it outlives a service instance; it stops the traffic task from being posted twice
	 * and is reset in onDestroy.
	 */
	private static boolean displayingNotification = false;
	
	/**
	 * Filled in onCreate with the app files directory, where proxy.sh, ntlm.sh and log.sh are run
	 * from.
	 */
	private String basedir = "";
	
	/**
	 * Set by pac to name the proxy found in a PAC file and cleared at the start of each intent.
	 */
	private String NotificationInfo;
	
	/**
	 * Polled by the host-check retry loop in runProxy, which aborts when it sees true.
	 */
	public static boolean cancelConnection = false;
	
	/**
	 * Traffic counter baselines, where 0 means no baseline has been taken yet.
	 */
	private long mReceivedBytes = 0L;
	private long mSentBytes = 0L;
	/**
	 * Traffic since the baseline, scaled down in place for display.
	 */
	private double mCurrentReceivedBytes = 0D;
	private double mCurrentSentBytes = 0D;
	
	/**
	 * Mirrors the autoConnect preference; when false, proxyActionAuto intents are ignored.
	 */
	private boolean mAutoConnect=true;

	/**
	 * Hands bound clients this service instance.
	 */
	public class ProxyBinder extends Binder {
        ProxyService getService() {
             return ProxyService.this;
        }
	}
    
    public ProxyService() {
        // The name given to the IntentService worker thread.
        super("ProxyService");
    }

    @Override
     public void onCreate() {
        // The saved state is read before super.onCreate so the first notification reflects it.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        m_connectedProxy = prefs.getLong("connectedProxy", -1);
        mAutoConnect = prefs.getBoolean("autoConnect", true);
        Log.d(TAG, "Service onCreate()");
        basedir = getBaseContext().getFilesDir().getAbsolutePath();
        showNotificationForProxyChange(prefs.getLong("connectedProxy", -1));
        // Keeps the notification in step with later preference changes; unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
		super.onCreate();        
    }
    
    /**
     * Picks the notification for a proxy id. With no proxy, only "always" shows a disconnected
     * notice and anything else clears it. With a proxy, "always" or "connected" shows it, "never"
     * clears it, and any other value leaves the notification untouched.
     */
    protected void showNotificationForProxyChange(long connectedProxy) {
    	Proxy proxy = Proxy.findById(getContentResolver(), connectedProxy);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	String notificationOption = prefs.getString("notificationOption", "connected");
    	boolean notificationPersistent = prefs.getBoolean("notificationPersistent", false);
 
    	if (connectedProxy == -1 || proxy == null) 
    	{
    		if (notificationOption.equals("always")) 
    		{
    			showNotification(getString(R.string.notification_disconnected), R.drawable.notification_disconnected, notificationPersistent);
    		}
    		else
    		{
    			clearNotification();
    		}
    	} 
    	else
    	{
    		if (notificationOption.equals("always") || notificationOption.equals("connected")) 
    		{
    			// A name set by pac replaces the stored proxy name.
    			if (NotificationInfo != null && !NotificationInfo.equals("")) {
    				showNotification(getString(R.string.notification_connected) + " " + NotificationInfo, 
    							R.drawable.notification_connected, notificationPersistent);
    			}
    			else
    			{
    				showNotification(getString(R.string.notification_connected) + " " + proxy.getName(), 
    							R.drawable.notification_connected, notificationPersistent);
    			}
    		} 
    		else if (notificationOption.equals("never")) 
    		{
    			clearNotification();
    		}
    	}
    }

    private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences changedSharedPref,
				String changedPrefKey) {
			// Update the notification when the connected proxy changes or when proxy options change
			if (changedPrefKey.equals("connectedProxy") ||
					changedPrefKey.equals("notificationOption") ||
					changedPrefKey.equals("notificationPersistent")) 
			{
				// connectedProxy is reread from the changed preferences, so the id commit in
				// onHandleIntent redraws the notification.
				showNotificationForProxyChange(changedSharedPref.getLong("connectedProxy", -1));
			}
            if (changedPrefKey.equals("autoConnect")) 
            {
            	// Takes effect on the next proxyActionAuto intent.
            	mAutoConnect = changedSharedPref.getBoolean("autoConnect", true);
            }
		}
    };
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Cleared so a PAC name from an earlier intent does not label this connection.
		NotificationInfo = "";
		
		Log.i(TAG, "onHandleIntent: " + intent);
		
		if (intent.getAction().equals("proxyActionStart")) {
			
			Log.i(TAG, "Proxy is being manually started...");
			
			// The id may arrive as a serializable Long; otherwise getLong is tried, which yields
			// -1 when the key is absent, and that -1 is still looked up.
			Long proxyId = (Long) intent.getSerializableExtra("_id");
			if (proxyId == null)
			{
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					proxyId = extras.getLong("_id", -1);
				}
				else
				{
					proxyId = null;
				}
			}
			if (proxyId != null)
			{
				Proxy m_proxy = Proxy.findById(getContentResolver(), proxyId);
				if (m_proxy != null)
				{
					broadcastConnectionStatusMessage(getString(R.string.connectionProgress_connecting, m_proxy.getName()));
					if (runProxy(RUN_PROXY_START, m_proxy))
					{
						// Only a successful start changes the saved id; a failed start keeps the
						// previous one.
						m_connectedProxy = m_proxy.getRowId();
					}
				}
			} else {
				// Set without alert, so no toast is shown.
				errorCode = RESULT_PROXY_NOT_FOUND;
			}
			printWifiInfo();
		} else if (intent.getAction().equals("proxyActionStop")) {
			
			Log.i(TAG, "Proxy is being manually stopped...");
			
			broadcastConnectionStatusMessage(R.string.connectionProgress_disconnecting);
			runProxy(RUN_PROXY_STOP, null);

		} else if (intent.getAction().equals("proxyActionAuto")) {
			
			if (!mAutoConnect) {
				Log.i(TAG, "Proxy configured not to automatically start/stop...");
				// Returning here skips the preference save and the PROXY_CHANGED broadcast below.
				return;
			}
			
			Log.i(TAG, "Proxy is being automatically started/stopped...");
			
			Proxy m_proxy = getProxyForCurrentNetwork();
			
			boolean proxyStopped = true;
			
			Log.i(TAG, "Currently connected to " + m_connectedProxy);
			if (m_proxy == null) {
				Log.i(TAG, "No proxy configured for current network, or not connected.");
				// A stop runs when the saved id says connected or the helper still answers on
				// 8123, so a helper running without a saved id is also stopped.
				if (m_connectedProxy != -1 || checklistener()) {
					Log.i(TAG, "Stopping proxy...");
					showConnectionDialog();
					runProxy(RUN_PROXY_STOP,null);
				}
			} else {
				if (m_connectedProxy != -1 || checklistener()) {
					// Compared by value because both are Long objects. Example: saved -1 with a
					// live listener and network proxy 4 gives -1 != 4, so the old one is stopped
					// and proxy 4 started.
					if (m_connectedProxy.longValue() != m_proxy.getRowId().longValue()) {
						Log.i(TAG, "Stopping proxy...");
						proxyStopped = runProxy(RUN_PROXY_STOP,null);
					} else {
						Log.i(TAG, "Already connect to proxy " + m_proxy.getRowId());
						// Same proxy but a silent listener: start again without stopping first.
						if (!checklistener()) {
							Log.i(TAG, "But it`s not responding. Will restart.");
							proxyStopped = true;
						} else {
							proxyStopped = false;
						}
					}
				}
				// True when nothing was running or the stop succeeded; a failed stop skips the
				// start.
				if (proxyStopped) {
					Log.i(TAG, "Proxy is being started (id= " + m_proxy.getRowId() + ")...");
					
					showConnectionDialog();

					if (runProxy(RUN_PROXY_START, m_proxy)) {
						m_connectedProxy = m_proxy.getRowId();
					} else {
						m_connectedProxy = (long) -1;
					}
				}
			}
		}
		
		// commit writes synchronously and fires prefListener, which redraws the notification
		// before the broadcast goes out.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    SharedPreferences.Editor editor = settings.edit();

		editor.putLong("connectedProxy", m_connectedProxy).commit();
		
		sendBroadcast(
				new Intent()
					.setAction("com.dordador.autoproxy.PROXY_CHANGED")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(PARAM_NEW_PROXY, m_connectedProxy)
			);
		Log.i(TAG, "Exiting onHandleIntent for intent:" +  intent);
		
	}	
	
	/**
	 * Wi‑Fi wins over mobile. A Wi‑Fi network is matched by its DhcpInfo and a mobile one by its
	 * extra info string. Any exception is only printed and gives null, which auto mode treats as
	 * no proxy and stops.
	 */
	private Proxy getProxyForCurrentNetwork() {
		Proxy proxy = null;
		try
		{
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if (mWifi != null && mWifi.isConnected()) {
				Log.d(TAG, "Retrieving proxy info for current wifi network: ");
				printWifiInfo();
				long proxyId = Network.getAssociatedProxyId(getContentResolver(), wifiManager.getDhcpInfo());
				proxy = Proxy.findById(getContentResolver(), proxyId);
			} else if (mMobile != null && mMobile.isConnected()) {
				Log.d(TAG, "Retrieving proxy info for current mobile network...");
				long proxyId = Network.getAssociatedProxyId(getContentResolver(), mMobile.getExtraInfo());
				proxy = Proxy.findById(getContentResolver(), proxyId);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return proxy;
	}

	/**
	 * Logs the DHCP fields; Formatter.formatIpAddress turns each packed int into dotted form.
	 * Failures are only printed.
	 */
	public void printWifiInfo() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			Log.d(TAG,              
					// DHCP Information
					"DNS1: " + Formatter.formatIpAddress(dhcpInfo.dns1) +
					" DNS2: " + Formatter.formatIpAddress(dhcpInfo.dns2) +
					" Default Gateway: " + Formatter.formatIpAddress(dhcpInfo.gateway) +
					" IP Address: " + Formatter.formatIpAddress(dhcpInfo.ipAddress) +
					" Lease Time: " + String.valueOf(dhcpInfo.leaseDuration) +
					" Subnet Mask: " + Formatter.formatIpAddress(dhcpInfo.netmask) +
					" Server IP: " + Formatter.formatIpAddress(dhcpInfo.serverAddress)
					);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "Service onDestroy()");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings.unregisterOnSharedPreferenceChangeListener(prefListener);
		// The traffic figures stop with this service; the next one to be created starts them again.
		mHandler.removeCallbacks(mUpdateNotificationTask);
		// Lets the next instance's showNotification post the traffic task again.
		displayingNotification = false;
		super.onDestroy();
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Service onBind()");
		// Each bind gets a new binder, all pointing at this instance.
		return new ProxyBinder();
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.v(TAG, "Service onUnbind()");
        // false means onRebind is not called for later binds.
        return false;
    }
    
	/**
	 * Records the failure for bound clients and shows it as a long toast.
	 */
	private void alert(String message, int error) {
		errorMessage = message;
		errorCode = error;
		Log.i(TAG, "Alert: " + message);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

    /**
     * Option codes shared by runProxy, pac, ntlm, proxyCommand and redirect.
     */
    final static int RUN_PROXY_START = 0;
    final static int RUN_PROXY_STOP = 1;    

    /**
     * Returns true only when every step succeeded. Start checks the entry, optionally waits for
     * the port, runs proxy.sh, confirms the 8123 listener and applies iptables; pac and ntlm feed
     * a derived plain proxy back in here. Stop always tries the cntlm stop, then proxy.sh stop,
     * and judges success by the listener going away before clearing iptables.
     */
    public boolean runProxy(int option, Proxy p) {
		boolean returnValue = false;
		ShellCommand.CommandResult r;
		
		if (option == RUN_PROXY_START) {
			
			if (p == null) {
				return false;
			}
			
			// Later steps work on the clone made below, while m_proxy still refers to the object
			// passed in.
			final Proxy m_proxy = p;
			
			Log.i(TAG, "Proxy connection is being started...");
			// If selected proxy is type "pac", we will trigger the download of the file
			if (p.getType().equals("pac"))
			{
				returnValue = pac(RUN_PROXY_START, p);
			}
			else
			{
				p = p.clone();
				
				try {
					// The host is resolved to a numeric address here, so checkIp and the scripts
					// get an IP. The lookup reads m_proxy, the object the caller passed in. An
					// empty host is left empty (it would resolve to loopback) for the check below.
					if (!m_proxy.getHost().equals(""))
						p.setHost(InetAddress.getByName(m_proxy.getHost()).getHostAddress());	
				} catch (final UnknownHostException e) {
					e.printStackTrace();
					alert("Cannot resolve hostname " + p.getHost(), RESULT_PROXY_CONNECT_FAILED);
					return false;
				}
				
				// NTLM proxies are started through cntlm
				if (p.getType().equals("ntlm"))
				{
					returnValue = ntlm(RUN_PROXY_START, p);
				}
				else
				{ 
					String proxyHost = p.getHost();
					int proxyPort = p.getPort();
					
					boolean proxyAuth = p.getAuth();

					String proxyUser = p.getUsername();
					String proxyPass = p.getPassword();
					String proxyType = p.getType();
					
					// Checked in order host, port, then credentials when auth is on; each failure
					// alerts with RESULT_MALFORMED_PROXY.
					if (proxyHost.equals("")) {
						alert("Hostname/IP is empty", RESULT_MALFORMED_PROXY);
						return false;
					} else if (proxyPort <= 0) {
						alert("Port is not set", RESULT_MALFORMED_PROXY);
						return false;
					} else if (proxyAuth) {
						if (proxyUser.equals("")) {
							alert("Authentication is enabled but username is not set", RESULT_MALFORMED_PROXY);			
							return false;
						} else if (proxyPass.equals("")) {
							alert("Authentication is enabled but password is not set", RESULT_MALFORMED_PROXY);
							return false;
						}
					}
		
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// Off by default, so the reachability wait is skipped unless enabled.
					boolean checkHost = prefs.getBoolean("checkhost", false);
	
					if (checkHost) {
						Log.i(TAG, "Testing if proxy can be found and port opened...");
						
						// Up to 10 attempts, each a checkIp of up to 5 s then a 2 s sleep, so
						// about 70 s at worst. The flag is reset first so a stale cancel does not
						// end a new attempt.
						int retryCount = 1;
						cancelConnection = false;
						while (retryCount <= 10) {
							if (checkIp(proxyHost, proxyPort)) {
								break;
							} else {
								broadcastConnectionStatusMessage(getString(R.string.connectionProgress_retrying, retryCount, 10));
								if (cancelConnection)
								{
									cancelConnection = false;
									// Cancelling returns false without an alert.
									return false;
								}
								try {
									Thread.sleep(2000);
								} catch (final InterruptedException e) {
									Log.e(TAG, "Could not connect, retrying...");
								}
							}
							retryCount++;
						}
						// retryCount passes 10 only when every attempt failed; a break leaves it
						// at 10 or less.
						if (retryCount > 10) {
							return false;
						}
					}
					// On to the normal connect command
					r = proxyCommand(RUN_PROXY_START, p);
					if (r.success()) {
						// Verify that its running and the port is open.
						if (checklistener()) {
							// iptables is applied only after the listener is confirmed, so traffic
							// is redirected only to a running helper.
							r = redirect(RUN_PROXY_START, p);
							if (r.success()) {
								Log.v(TAG, "Successfully ran redirect.sh start " + proxyType);
								logInfo();
								returnValue = true;
							} else {
								Log.v(TAG, "Error starting redirect.sh (" + r.stderr + ")");
								// The helper is stopped again so a half-started connection is not
								// left running.
								proxyCommand(RUN_PROXY_STOP, null); //stops proxy
								alert("Failed to start redirect.sh (" + r.stderr + ")", RESULT_REDIRECT_FAILED);
							}
						} else {
							alert("Proxy failed to start", RESULT_PROXY_CONNECT_FAILED);
						}
					} else {
						Log.v(TAG, "Error starting proxy.sh (" + r.stderr + ") ");
						// Stopping undoes a partly started helper.
						proxyCommand(RUN_PROXY_STOP, null); //stops proxy
						alert("Failed to start proxy.sh (" + r.stderr + ")", RESULT_PROXY_CONNECT_FAILED);
					}
				}
			}
		} else if (option == RUN_PROXY_STOP) {
			Log.i(TAG, "Proxy connection is being stopped...");
			
			// try to stop the ntlm proxy
			ntlm(RUN_PROXY_STOP, null);
			
			// Call the proxy command to stop the proxy
			r = proxyCommand(RUN_PROXY_STOP, null);
			
			// Perform some checks
			if (!checklistener()) {
				// Success is judged by the listener being gone, not by the proxy.sh exit status.
				Log.v(TAG, "Successfully ran proxy.sh stop");
				r = redirect(RUN_PROXY_STOP, null);
				if (r.success()) {
					errorCode = RESULT_PROXY_DISCONNECTED;
					// Cleared here as well, so callers that ignore the return value still see the
					// disconnect.
					m_connectedProxy = (long) -1;
					logInfo();
					returnValue = true;
				} else {
					Log.v(TAG, "Error stopping redirect.sh (" + r.stderr + ")");
					alert("Failed to stop redirect.sh (" + r.stderr + ")", RESULT_REDIRECT_FAILED);
					logInfo();
				}
			} else {
				Log.v(TAG, "Error stopping Proxy: " + r.stderr);
				alert("Failed to stop proxy (" + r.stderr + ")", RESULT_PROXY_DISCONNECT_FAILED);
				logInfo();
			}
		}
		return returnValue;
	}
    
	/**
	 * Downloads the PAC script from the URL held in the host field, asks it which proxy to use for
	 * one fixed test URI, and starts that proxy through runProxy. Download or parse failures
	 * return false after an alert.
	 */
	private boolean pac(int option, Proxy p) {
		PacProxySelector ps;
		URI testURL;
		try
		{
			URL pacURL = new URL(p.getHost());
			broadcastConnectionStatusMessage(R.string.connectionProgress_downloading_pac);
			URLConnection urlConn = pacURL.openConnection();	
			InputStreamReader is = new InputStreamReader(urlConn.getInputStream());
			ps = new PacProxySelector(is);
			is.close();
			
			// The proxy chosen for this single URI is used for all redirected traffic.
			testURL = new URI("http://www.android.com");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, "Error start PacProxySelector");
			alert(getString(R.string.connectionProgress_error_downloading_pac), 0);
			return false;
		}
		if (ps != null && testURL != null)
		{
			String sUrl = "";
			broadcastConnectionStatusMessage(R.string.connectionProgress_discovering_from_pac);
			
			try {
				// Only the first entry of the returned list is used.
				sUrl = ps.select(testURL).get(0).toString();	
			} catch (EcmaError e) {
				e.printStackTrace();
			} catch (StackOverflowError soe) {
				soe.printStackTrace();
				Log.e(TAG, "Error finding proxy in file. PAC file too complex?");
				alert(getString(R.string.connectionProgress_error_parsing_pac), 0);
				return false;
			}
			
			// A proxy prints as "HTTP @ name/1.2.3.4:3128", so this splits on " @ ", "/" and ":".
			// The first field must be exactly HTTP or SOCKS, and at least four fields are needed,
			// with the address in field 2 and port in field 3. An empty sUrl, left that way after
			// an EcmaError, splits into a single field and lands in the not-discovered branch.
			String [] sProxy = sUrl.split(" @ |/|:");
			Proxy pacProxy;
			
			if (sProxy[0].equals("HTTP") && sProxy.length > 3)
			{
				// Integer.valueOf throws on a non-numeric port field.
				pacProxy = new Proxy(sProxy[2], Integer.valueOf(sProxy[3]), "http");
				// Shown in the connected notification instead of the stored entry's name.
				NotificationInfo = pacProxy.getName() + "(from pac)";
			}
			else if (sProxy[0].equals("SOCKS") && sProxy.length > 3)
			{
				pacProxy = new Proxy(sProxy[2], Integer.valueOf(sProxy[3]), "socks");
				NotificationInfo = pacProxy.getName() + "(from pac)";
			} 
			else 
			{
				broadcastConnectionStatusMessage(R.string.connectionProgress_proxy_not_discovered);
				return false;
			}
			if (pacProxy != null)
			{
				broadcastConnectionStatusMessage(getString(R.string.connectionProgress_proxy_discovered, pacProxy.getName()));
				// The new entry is typed http or socks, so it takes the host-resolution path
				// instead of coming back here.
				return runProxy(RUN_PROXY_START, pacProxy);
			}
		}
		// Reached only when the selector or test URI is null.
		alert(getString(R.string.connectionProgress_error_downloading_pac), 0);
		return false;
	}


	/**
	 * Runs proxy.sh through ShellCommand's sh shell. For start, the arguments are positional (base
	 * dir, type, host, port, log flag, cache dir, auth flag, user, password) and must stay in the
	 * order proxy.sh reads them. Stop passes only the base dir. Any other option returns null.
	 */
	private ShellCommand.CommandResult proxyCommand(int option, Proxy p) {
		ShellCommand.CommandResult r = null;
		ShellCommand.SH sh = new ShellCommand().sh;
		
		if (option == RUN_PROXY_START)
		{
			broadcastConnectionStatusMessage(R.string.connectionProgress_starting_redirector);
			boolean createLog = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("logEnabled", false);
			// Host has already been resolved to an address by runProxy. Text fields are quoted by
			// shellQuote, while port and the flags are printed as is.
			String args = basedir + " " + shellQuote(p.getType()) + " " + shellQuote(p.getHost()) + " " + p.getPort() + " " + createLog + " " + getExternalCacheDir(getBaseContext()).getAbsolutePath() + " " + p.getAuth() + " " + shellQuote(p.getUsername()) + " " + shellQuote(p.getPassword()) + " ";
			r = sh.runWaitFor(basedir + "/proxy.sh start " + args);
			if (r.success()) 
			{
				Log.v(TAG, "Proxy was started.");
			}
		}
		else if (option == RUN_PROXY_STOP)
		{
			broadcastConnectionStatusMessage(R.string.connectionProgress_stopping_redirector);
			r = sh.runWaitFor(basedir + "/proxy.sh stop " + basedir);
			if (r.success())
			{
				Log.v(TAG, "Proxy was stopped.");
			}
		}
		return r;
	}
	
	private boolean ntlm(int option, Proxy p) {
		ShellCommand.SH sh = new ShellCommand().sh;
		
		boolean returnValue = false;
		
		if (option == RUN_PROXY_START) 
		{
			broadcastConnectionStatusMessage(R.string.connectionProgress_starting_cntlm);
			StringBuilder args = new StringBuilder(basedir).append(" ");
			args.append(shellQuote(p.getUsername())).append(" ");
			args.append(shellQuote(p.getPassword())).append(" ");
			args.append(shellQuote(p.getHost())).append(" ");
			args.append(p.getPort());
			
			ShellCommand.CommandResult r = sh.runWaitFor(basedir + "/ntlm.sh start "+args.toString());
			if (r.success())
			{
				Log.v(TAG, "cntlm was started.");	
			}
			// we have started the ntlm proxy, now we run its listener
			if (checkIp("127.0.0.1", 8100)) 
			{
				// we made proxy listen on 127.0.0.1:8100
				returnValue = runProxy(RUN_PROXY_START, Proxy.getLocalNTLMProxy());
			} 
			else 
			{
				Log.v(TAG, "NTLM proxy was not found.");
				alert("Could not connect to NTLM proxy. Address unreachable.", RESULT_PROXY_CONNECT_FAILED);
			}
		} 
		else if (option == RUN_PROXY_STOP) 
		{
			String command = basedir + "/ntlm.sh stop " + basedir;
			Log.d(TAG, command);
			ShellCommand.CommandResult r = sh.runWaitFor(command);
			if (r.success()) {
				Log.v(TAG, "cntlm was stopped.");
				// we stopped the ntlm proxy correctly
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	/**
	 * Wraps the value in single quotes and turns each quote into '\'' so the shell gets one word.
	 * Example: O'Brien becomes 'O'\''Brien'. A null becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Uses ShellCommand's su shell. Start runs the proxy's iptables command list and, if it fails
	 * with "No chain/target/match", tries the DNAT list instead. Stop runs Rule.clearAll. Other
	 * options return null.
	 */
	private ShellCommand.CommandResult redirect(int option, Proxy proxy) {
		ShellCommand.CommandResult r = null;
		ShellCommand shell = new ShellCommand();
		ShellCommand.SH su = shell.su;
		
		if (option == RUN_PROXY_START)
		{
			broadcastConnectionStatusMessage(R.string.connectionProgress_starting_iptables);
			r = su.runMultipleWaitFor(proxy.getIptablesCommand());
			if (!r.success() && (r.stderr.contains("No chain/target/match")))
			{
				r = su.runMultipleWaitFor(proxy.getDnatIptablesCommand());
			}
			if (r.success()) 
			{
				Log.v(TAG, "Successfully ran redirect.sh start");
			}
		}
		else if (option == RUN_PROXY_STOP) 
		{
			broadcastConnectionStatusMessage(R.string.connectionProgress_stopping_iptables);
			r = su.runMultipleWaitFor(Rule.clearAll());
			if (r.success())
			{
				Log.v(TAG, "Successfully ran redirect.sh stop");
			}
		}
		
		return r;
	}
	
    /**
     * Builds the app's folder under external storage and calls mkdirs on every call.
     */
    private static File getExternalCacheDir(Context context) {

        File extCacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getApplicationInfo().packageName + "/cache/");
        extCacheDir.mkdirs();
        return extCacheDir;
    }
	
	private void logInfo() {
		// Runs log.sh through su with the cache dir and this process id, only when logging is
		// enabled.
		boolean createLog = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("logEnabled", false);
		if (createLog)
		{
			String cachedir = getExternalCacheDir(getBaseContext()).getAbsolutePath();
			
			ShellCommand.SH su = new ShellCommand().su;
			su.run(basedir + "/log.sh " + cachedir + " " + android.os.Process.myPid());
		}
	}
	
	// This is how we test if proxy works: by opening a socket to it.
	public boolean checklistener() {
		// The helper started by proxy.sh listens on 8123; an open connection here is the liveness
		// test used by the start, stop and auto paths.
		return checkIp("127.0.0.1", 8123);
	}
    
	/**
	 * Progress text for any listening screen, such as the connection dialog.
	 */
	private void broadcastConnectionStatusMessage(String message) {
		Intent i = new Intent()
				.setAction("com.dordador.autoproxy.PROXY_CONNECTION_PROGRESS")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PARAM_STATUS_MESSAGE, message);
		sendBroadcast(i);
	}
	
	private void broadcastConnectionStatusMessage(int resourceId) {
		broadcastConnectionStatusMessage(getString(resourceId));
	}
	
	/**
	 * Opens a TCP connection with a 5 s timeout and closes it at once. Any exception, including a
	 * timeout or refusal, gives false.
	 */
	private boolean checkIp(String ip, int port) {		
		boolean reachable=false;
		try {
			Socket localSocket = new Socket();
			localSocket.connect(new InetSocketAddress(ip, port), 5000); // 5 sec timeout
			if (localSocket != null && localSocket.isConnected()) {
				localSocket.close();
				Log.i(TAG, "Connection to " + ip + ":" + port + " successfull" );
			
				reachable=true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not connect to " + ip + ":" + port);
		}
		return reachable;
	}
	
	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification(String message,int icon, boolean persistent) {
		
		Log.i(TAG, "Showing notification: " + message);
		// Update notification message.
		notificationMessage = message;
		
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(this, ProxyListActivity.class);
		
		// This ensures that navigating backward from the Activity leads out of your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ProxyListActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(notificationIntent);
		// FLAG_UPDATE_CURRENT lets repeated notifications reuse and update one PendingIntent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder = new NotificationCompat.Builder(this)
		    .setSmallIcon(icon)
		    .setContentTitle(getString(R.string.notification_title))
		    .setContentText(message)
		    .setOngoing(persistent)
		    .setContentIntent(resultPendingIntent);
		
		// The icon id doubles as the connected-state flag here.
		if (icon==R.drawable.notification_connected) {
			// Put 'disconnect' button in the notification
			Intent disconnectIntent = new Intent(this, ProxyService.class);
			disconnectIntent.setAction("proxyActionStop");
			// Tapping Disconnect sends proxyActionStop straight to this service.
			PendingIntent contentIntent = PendingIntent.getService(getBaseContext(), 0, disconnectIntent, 0);
			mBuilder.addAction(R.drawable.notification_disconnect, getString(R.string.preference_dialog_disconnect), contentIntent);
			
			// Display traffic stats
			if (!displayingNotification) {
				mHandler.removeCallbacks(mUpdateNotificationTask);
				mHandler.postDelayed(mUpdateNotificationTask, 100);
				displayingNotification=true;
			}
			
		} else {
			// Leaving the connected state stops polling and zeroes the baselines so the next
			// connection counts from zero.
			mHandler.removeCallbacks(mUpdateNotificationTask);
			displayingNotification=false;
			mReceivedBytes = 0L;
			mSentBytes = 0L;
		}

		// Send the notification.
		mNM.notify(NOTIFICATION, mBuilder.build());
		
	}
	
	/**
	 * Static, so callbacks posted by one instance persist until removed; onDestroy and
	 * clearNotification remove them.
	 */
	private static Handler mHandler = new Handler();
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void updateNotificationDetails() {
		// On the first tick the current counters become the baselines, so the figures count from
		// connection. Each value is divided by 1024 while above 1024. Example: 3,500,000 bytes
		// gives 3417.97 Kb, then 3.34 Mb, shown as "3.34 Mb".
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		
		String unidades[] = {"bytes","Kb","Mb","Gb","Tb"};
		String sUmbralUni = "bytes";
		int iPos = 1;
		String sUmbralUni2 = "bytes";
		
		if (mReceivedBytes==0L) {
			mReceivedBytes = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
		}
		if (mSentBytes==0L) {
			mSentBytes = TrafficStats.getUidTxBytes(getApplicationInfo().uid);
		}
		
		mCurrentReceivedBytes = TrafficStats.getUidRxBytes(getApplicationInfo().uid) - mReceivedBytes;
		mCurrentSentBytes = TrafficStats.getUidTxBytes(getApplicationInfo().uid) - mSentBytes;
		
		while (mCurrentSentBytes > 1024) {
			sUmbralUni2 = unidades[iPos];
			iPos++;
			mCurrentSentBytes /= 1024;
		}
		
		// Resets the unit index, which the sent loop has already advanced.
		iPos=1;
		
		while (mCurrentReceivedBytes > 1024) {
			sUmbralUni = unidades[iPos];
			iPos++;
			mCurrentReceivedBytes /= 1024;
		}
		
		// UNSUPPORTED baselines are not 0, so they are never retaken; in that case only a log line
		// is written.
		if ( (mReceivedBytes == TrafficStats.UNSUPPORTED) && (mSentBytes == TrafficStats.UNSUPPORTED)) {
			Log.i(TAG, "TrafficStats is not supported in this device.");
		} else {
			inboxStyle.addLine(String.format( "Received: %.2f %s", mCurrentReceivedBytes, sUmbralUni)); 
			inboxStyle.addLine(String.format( "Sent: %.2f %s", mCurrentSentBytes, sUmbralUni2));
			inboxStyle.setSummaryText(notificationMessage);
			mBuilder.setStyle(inboxStyle);
			
			mNM.notify(NOTIFICATION, mBuilder.build());
		}
	}
	
	private Runnable mUpdateNotificationTask = new Runnable() {
		public void run() {
			updateNotificationDetails();
			// Reschedules itself every 500 ms until its callbacks are removed.
			mHandler.postDelayed(this, 500); 
		}
	};
	
	private void clearNotification() {
		mReceivedBytes = 0L;
		mSentBytes = 0L;
		Log.i(TAG, "Cancelling notification");
		// Empties the shared static handler entirely, including the traffic task.
		mHandler.removeCallbacksAndMessages(null);
		displayingNotification=false;
		// cancelAll removes every notification this app has posted, not only this one.
		mNM.cancelAll();
	}
	
	private void showConnectionDialog() {
		Intent connectionStatus = new Intent(this, ConnectionStatusActivity.class);
		// NEW_TASK is needed to start an activity from a service context; the other flags keep the
		// dialog out of recents and reuse a top instance.
		connectionStatus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		connectionStatus.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		connectionStatus.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		connectionStatus.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(connectionStatus);
	}
	
}
