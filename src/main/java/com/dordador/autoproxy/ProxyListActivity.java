/*
 * Runs the main proxy list screen. It binds to ProxyService, prepares helper binaries and logs at
 * startup, and turns list actions into start and stop intents for that service. Connection state
 * lives in m_connectedProxy (the selected proxy id, or -1 for none) and in m_ServiceEnabled, which
 * is recomputed from that id and a probe of a local port. ResponseReceiver is registered in
 * onResume and unregistered in onPause, and it updates that state and a progress dialog from
 * service broadcasts. Before the service is started or stopped, the current Wi-Fi or mobile
 * network is linked to or unlinked from the proxy through Network.
 */
package com.dordador.autoproxy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.dordador.autoproxy_lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProxyListActivity extends SherlockFragmentActivity implements ProxyListFragment.OnProxySelectedListener {
	private static final String TAG = "tproxy-PL";
	public final static int CONNECT_PROXY = 1;
	public final static int EDIT_PROXY = 2;
	public final static int DELETE_PROXY = 3;
	public final static int MENU_CONFIG = 4;
	public final static int ADD_PROXY = 5;
	private boolean mIsBound;
	/**
	 * Id of the proxy taken as connected; -1 means none. It is loaded from the "connectedProxy"
	 * preference and overwritten by ACTION_RESP broadcasts.
	 */
	private long m_connectedProxy = -1;

	/**
	 * True when a proxy id is set or the local listener answers; decides whether toggling
	 * disconnects first.
	 */
	private boolean m_ServiceEnabled;
	private ResponseReceiver receiver;
	/**
	 * Menu item whose title shows the on/off state; stays null until onCreateOptionsMenu runs, so
	 * each update checks it first.
	 */
	private MenuItem connectView;
	private AdLayout adView;

	ProgressDialog connectionprogress;

	/**
	 * Writes the checkbox state straight to the "autoConnect" preference on each change, with no
	 * other side effect here.
	 */
	private CompoundButton.OnCheckedChangeListener autoConnectListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("autoConnect", isChecked);
			editor.commit();
		}
	};

	private ProxyService mBoundService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(TAG, "onServiceConnected");
			// mBoundService is only set once the asynchronous bind finishes, so it is null between
			// doBindService and this callback.
			mBoundService = ((ProxyService.ProxyBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "onServiceDisconnected");
			mBoundService = null;
		}
	};

	protected void doBindService() {
		bindService(new Intent(getApplicationContext(), ProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
		// The flag is set as soon as the bind is requested, not on connection, so doUnbindService
		// still unbinds if the service never connected.
		mIsBound = true;
	}

	protected void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	String basedir = null;
	
	/**
	 * Builds <external storage>/Android/data/<package>/cache and creates any missing directories;
	 * the mkdirs result is not checked.
	 */
	private static File getExternalCacheDir(Context ctx)
	{
	    File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "/Android/data/"), ctx.getApplicationInfo().packageName);
	    File extDir = new File(dataDir, "/cache/");
	    extDir.mkdirs();
	    return extDir;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Log is configured before super.onCreate so that every later log call, including the one
		// below, goes to the file in the external cache directory.
		Log.logLevel = android.util.Log.VERBOSE;
		Log.logFileName = getExternalCacheDir(getBaseContext()).getAbsolutePath() + "/newLog.log";
		new Log();
		Log.v(TAG, "ProxyListActivity onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.proxylist);
		getSupportActionBar().setCustomView(R.layout.custom_view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CheckBox checkBoxAutoConnect = (CheckBox)findViewById(R.id.checkBoxAutoConnect);
		checkBoxAutoConnect.setChecked(prefs.getBoolean("autoConnect", true));
		checkBoxAutoConnect.setOnCheckedChangeListener(autoConnectListener);
		checkNecessaryFiles();

		doBindService();

		try {
			basedir = getBaseContext().getFilesDir().getAbsolutePath();
			// Helper files are copied from assets only when the installed versionCode differs from
			// the one onPause stores. That happens on first run, where the stored default is 0, or
			// after an upgrade. basedir must be set first because copyfile builds its chmod path
			// from it.
			if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode != prefs.getInt("LastInstalledVersion", 0)) {
				copyfile("cntlm");
				copyfile("log.sh");
				copyfile("ntlm.sh");
				copyfile("proxy.sh");
				copyfile("redsocks");
				updatePreferences();
			}
			if (!getCacheDir().exists())
				getCacheDir().mkdirs();
			pruneCacheFiles();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			// Any startup failure returns early, so the ad view is not loaded and m_connectedProxy
			// keeps its -1 initial value until refreshView runs.
			return;
		}
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		adView = (AdLayout)findViewById(R.id.adview_main);
		AdTargetingOptions adOptions = new AdTargetingOptions();
		adView.loadAd(adOptions);
		m_connectedProxy = prefs.getLong("connectedProxy", -1);
	}

	public void refreshView() {
		/* Update this activity`s view */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		m_connectedProxy = settings.getLong("connectedProxy", -1);
		/* Update proxylist fragment`s view */
		ProxyListFragment fragment = (ProxyListFragment) getSupportFragmentManager().findFragmentById(R.id.proxylist_fragment);
		if (fragment != null && fragment.getView() != null) {
			fragment.setConnectedProxy(m_connectedProxy);
			fragment.refreshView();
		}
	}

	/**
	 * Caps each listed log in the private "logs" directory at its last 512 KiB. An oversized file
	 * is renamed to .old, its head is skipped, and the tail is copied back under the original
	 * name.
	 */
	private void pruneCacheFiles() throws Exception {
		InputStream in;
		OutputStream out;
		long toSkip;
		int read;
		/* Create a saved files list to check */
		String[] fileList = { "tproxy.log", "redsocks.log" };

		File cacheDir = getDir("logs", Context.MODE_PRIVATE);
		for (int c = 0; c < fileList.length; c++) {
			String cacheFile = cacheDir.getAbsolutePath();
			/* Prune cache files to keep latest logs */
			File inFile = new File(cacheFile, fileList[c]);
			// A missing file reports length 0 and is left alone. Example: a 600 KiB log (614400
			// bytes) gives toSkip 614400 - 524288 = 90112, so the newest 524288 bytes are kept.
			if (inFile.length() > 512 * 1024) {
				inFile.renameTo(new File(cacheFile, fileList[c] + ".old"));
				File oldFile = new File(cacheFile, fileList[c] + ".old");
				in = new FileInputStream(oldFile);
				out = new FileOutputStream(cacheFile + "/" + fileList[c]);
				toSkip = oldFile.length() - 512 * 1024;
				// skip may move past fewer bytes than asked, so the logged count is the value it
				// returned.
				toSkip = in.skip(toSkip);
				Log.i(TAG, toSkip + " bytes removed from file " + fileList[c]);
				byte[] buf = new byte[1024];
				while ((read = in.read(buf)) > 0)
					out.write(buf, 0, read);
				out.close();
				in.close();
				oldFile.delete();
			}
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "ProxyListActivity onResume");
		IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
		filter.addAction(ResponseReceiver.ACTION_PROG);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		// Registered here and unregistered in onPause, so broadcasts are only handled while the
		// activity is in the foreground.
		registerReceiver(receiver, filter);
		refreshView();

		if (connectView != null)
			updateServiceEnabled();
		super.onResume();
	}

	private void updateServiceEnabled() {
		m_ServiceEnabled = checklistener() || m_connectedProxy != -1;
		if (connectView != null)
			if (m_ServiceEnabled)
				this.connectView.setTitle(R.string.toggleButton_text_on);
			else
				this.connectView.setTitle(R.string.toggleButton_text_off);
	}

	public void alert(String msg) {
		// Not cancelable, so the dialog only closes through its OK button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg).setCancelable(false);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		}).show();
	}

	/**
	 * Records the active network against proxyID in the content provider. Wi-Fi is keyed by
	 * gateway, SSID, BSSID, netmask and DHCP server; mobile is keyed by the APN from the network's
	 * extra info. Other network types record nothing. With no connected network it shows a toast
	 * and stops.
	 */
	public void associateNetwork(long proxyID) {

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		if (activeNetwork == null || !activeNetwork.isConnected()) {
			Toast.makeText(this, "You are not connected to a network", Toast.LENGTH_SHORT).show();
			return;
		}

		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

			DhcpInfo dInfo = wifiManager.getDhcpInfo();
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			Log.d(TAG, "Updating wireless network info for proxy...");
			// The integer addresses from DhcpInfo are passed through Network.convertIP before
			// being stored.
			Network.associateProxyToWifi(getContentResolver(), Network.convertIP(dInfo.gateway), wifiInfo.getSSID(), wifiInfo.getBSSID(), Network.convertIP(dInfo.netmask), Network.convertIP(dInfo.serverAddress), proxyID);
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

			String apn = activeNetwork.getExtraInfo();
			Log.d(TAG, "Updating mobile network (" + apn + ")info for proxy...");
			Network.associateProxyToMobile(getContentResolver(), apn, proxyID);
		}
	}

	/**
	 * Mirror of associateNetwork: it looks up the stored network row for the current Wi-Fi DHCP
	 * info or APN and deletes it. It returns silently when no network is connected.
	 */
	private void dissociateNetwork() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		if (activeNetwork == null || !activeNetwork.isConnected())
			return;

		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.d(TAG, "Dissociating network from proxy...");
			long networkId = Network.findNetworkId(getContentResolver(), wifiManager.getDhcpInfo());
			Network.deleteById(getContentResolver(), networkId);
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

			String apn = activeNetwork.getExtraInfo();
			Log.d(TAG, "Dissociating network (" + apn + ") from proxy...");
			long networkId = Network.findNetworkId(getContentResolver(), apn);
			Network.deleteById(getContentResolver(), networkId);
		}

	}

	public boolean checklistener() {
		return checkIp("127.0.0.1", 8123);
	}

	/**
	 * Reports true only if a TCP connection to ip:port opens; any exception, such as a refused
	 * connection, yields false.
	 */
	private boolean checkIp(String ip, int port) {
		boolean reachable = false;
		try {

			Socket socket = new Socket(ip, port);
			if (socket != null)
				if (socket.isConnected()) {
					socket.close();
					reachable = true;
				}
		} catch (Exception ex) {
			reachable = false;
		}

		return reachable;
	}

	private void checkNecessaryFiles() {
		// Each binary counts as present if it exists in either /system/xbin or /system/bin; each
		// missing one raises its own alert.
		if (!new File("/system/xbin/iptables").exists() && !new File("/system/bin/iptables").exists()) {
			alert("No iptables binary found on your ROM !");
		}

		if (!new File("/system/xbin/su").exists() && !new File("/system/bin/su").exists()) {
			alert("No su binary found on your ROM !");
		}

	}

	/**
	 * Copies an asset into the app's private files directory and marks it executable with chmod
	 * 755 via Runtime.exec. IOExceptions are printed and not rethrown, so callers continue after a
	 * failed copy.
	 */
	public void copyfile(String filename) throws IOException {
		InputStream baseinput;
		OutputStream baseoutput;

		try {
				baseinput = getAssets().open(filename);
				baseoutput = getBaseContext().openFileOutput(filename, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int total;
				while ((total = baseinput.read(buffer)) > 0) {
					baseoutput.write(buffer, 0, total);
				}
				baseoutput.close();
				baseinput.close();

				String perms = basedir + "/" + filename;
				String command = "chmod 755 " + perms;
				Runtime.getRuntime().exec(command);
				Log.d(TAG, "File " + filename + " copied successfully.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.options, menu);
		// connectView becomes non-null here, which is why onResume only calls updateServiceEnabled
		// once the menu exists.
		connectView = menu.findItem(R.id.toggleButton);
		updateServiceEnabled();
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		Intent i;
		switch (item.getItemId()) {
		case R.id.addProxyButton:
			i = new Intent(getApplicationContext(), EditProxyActivity.class);
			startActivity(i);
			break;
		case R.id.prefButton:
			i = new Intent(getApplicationContext(), PrefActivity.class);
			startActivity(i);
			break;
	
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	/**
	 * Order matters: any running proxy is stopped first. Then the current network is associated
	 * with the new proxy, and only after that is the start intent with "_id" sent to the service.
	 */
	private void connectToProxy(long proxyId) {

		// If there's a connection already in place, disconnect first
		if (this.m_ServiceEnabled) {
			this.disconnectFromProxy();
		}
		
		Intent it = new Intent(this, ProxyService.class);

		Log.v(TAG, "ACTION_START sent to service");
		it.setAction("proxyActionStart");
		it.putExtra("_id", proxyId);
		associateNetwork(proxyId);
		startService(it);
	}

	/**
	 * The network row is removed before the stop intent is sent.
	 */
	private void disconnectFromProxy() {

		Intent it = new Intent(this, ProxyService.class);
		Log.v(TAG, "ACTION_STOP sent to service");
		it.setAction("proxyActionStop");
		dissociateNetwork();
		startService(it);

	}

	private void cancelConnection() {
		Log.v(TAG, "Cancelling connection in progress");
		// Only sets a static flag on ProxyService; stopping the attempt is left to the service.
		ProxyService.cancelConnection = true;
	}

	@Override
	public void toggleProxy(long proxyId) {

		Proxy p = Proxy.findById(getContentResolver(), proxyId);
		
		if (p != null) {
			if (this.m_ServiceEnabled) {
				if (this.m_connectedProxy == proxyId)
					disconnectFromProxy();
				else 
					connectToProxy(proxyId);
			} else
				connectToProxy(proxyId);
		} else {
			disconnectFromProxy();
		}
	}
	/**
	 * The positive button reads "connect" unless id is the connected proxy, but both labels call
	 * toggleProxy, which decides the actual action.
	 */
	protected void showPreferenceDialog(final long id) {

		final Proxy p = Proxy.findById(getContentResolver(), id);

		String txt = this.getString(R.string.preference_dialog_info,
				p.getHost(), p.getPort(), p.getType(),
				this.getString(((p.getAuth()) ? R.string.preference_dialog_auth_enabled : R.string.preference_dialog_auth_disabled)),
				p.getAssociatedNetworkCount(getContentResolver()));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(txt).setTitle(R.string.preference_dialog_title).setPositiveButton((id!=m_connectedProxy) ?R.string.preference_dialog_connect:R.string.preference_dialog_disconnect, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clickedId) {
				toggleProxy(id);
			}
		}).setNeutralButton(R.string.preference_dialog_edit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(getApplicationContext(), EditProxyActivity.class);
				// Edit passes the proxy's row id as "_id" so EditProxyActivity opens that entry.
				i.putExtra("_id", p.getRowId());
				ProxyListActivity.this.startActivity(i);
			}
		}).setNegativeButton(R.string.preference_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Handles two service broadcasts. PROXY_CHANGED carries the new proxy id in "newproxy" (-1 for
	 * none) and closes any progress dialog. PROXY_CONNECTION_PROGRESS carries "statMessage" and
	 * shows or updates the progress dialog.
	 */
	public class ResponseReceiver extends BroadcastReceiver {

		public static final String ACTION_RESP = "com.dordador.autoproxy.PROXY_CHANGED";
		public static final String ACTION_PROG = "com.dordador.autoproxy.PROXY_CONNECTION_PROGRESS";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_RESP)) {
				m_connectedProxy = intent.getLongExtra("newproxy", -1);
				updateServiceEnabled();
				// The final message is set just before dismissing, so it is only visible briefly.
				if (connectionprogress != null && connectionprogress.isShowing()) {
					if (m_connectedProxy != -1) {
						connectionprogress.setMessage(getString(R.string.connectionProgress_connected));
					} else {
						connectionprogress.setMessage(getString(R.string.connectionProgress_disconnected));
					}
					connectionprogress.dismiss();
				}
				refreshView();
			} else if (intent.getAction().equals(ACTION_PROG)) {
				String statMessage = intent.getStringExtra("statMessage");
				Log.i(TAG,"connectionprogress:"+statMessage);
				if (connectionprogress != null && connectionprogress.isShowing())
					connectionprogress.setMessage(statMessage);
				else {
					// A new dialog is created for the first progress message. Cancelling it, for
					// example with back, requests cancellation through cancelConnection.
					connectionprogress = new ProgressDialog(ProxyListActivity.this);
					connectionprogress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancelConnection();
						}
					});
					connectionprogress.show();
					connectionprogress.setMessage(statMessage);
				}

			}
		}
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "ProxyListActivity onPause");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Pairs with the registration in onResume.
		unregisterReceiver(receiver);
		SharedPreferences.Editor editor = settings.edit();
		int currentVersion = 0;
		try {
			// If the package lookup fails, 0 is stored, so the next onCreate will copy the helper
			// files again.
			currentVersion = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		editor.putInt("LastInstalledVersion", currentVersion);
		editor.commit();
		super.onPause();
	}

	/**
	 * Runs once per new version. If the string "notificationOption" is unset, the old boolean
	 * "notificationEnabled" (default true) becomes "connected" or "never", the old key is removed,
	 * and autoConnect is forced to true. Existing string values are left untouched.
	 */
	private void updatePreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String modValue = settings.getString("notificationOption","");
		if (modValue.equals("")) {
			boolean oldValue;
			SharedPreferences.Editor editor = settings.edit();
			oldValue = settings.getBoolean("notificationEnabled", true);
			if (oldValue)
				editor.putString("notificationOption", "connected");
			else
				editor.putString("notificationOption", "never");
			editor.remove("notificationEnabled");
			editor.putBoolean("autoConnect",true);
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "ProxyListActivity onDestroy");
		CheckBox checkBoxAutoConnect = (CheckBox)findViewById(R.id.checkBoxAutoConnect);
		// The listener is detached first so that no preference write fires while the view is torn
		// down.
		checkBoxAutoConnect.setOnCheckedChangeListener(null);
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onProxySelected(long id) {
		this.showPreferenceDialog(id);
	}

	@Override
	public void deleteProxy(long id) {
		// The proxy being deleted is stopped first if it is the connected one, so the service is
		// not left running a proxy that no longer exists.
		if (m_connectedProxy == id)
			disconnectFromProxy();
		Proxy.deleteById(getContentResolver(), id);
		refreshView();
	}

}
