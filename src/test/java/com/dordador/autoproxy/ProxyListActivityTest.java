/*
 * Launches ProxyListActivity through AppHost and checks what it shows and what it starts. Proxies
 * and network ties are stored before launch so the list already sees them, and the connected proxy
 * and the auto-connect flag are set in default shared preferences. Row taps, long-press context
 * items and ActionBarSherlock menu items are checked by the intents they send, read back in order
 * from the activity's shadow. Other tests cover the side effects of launching: log output, asset
 * copying with executable bits, and trimming an old log.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProxyListActivityTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Values committed here before launch are in place when the activity starts.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void startShowsStoredProxyWithItsNetworksCheckboxAndMenu() {
		// One mobile APN tied to the proxy is what makes the row read 1 networks.
		Network.associateProxyToMobile(cr, "internet", AppHost.storeProxy("proxy.example", 3128, "http").getRowId());

		ProxyListActivity activity = AppHost.launch();

		View row = ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0);
		assertEquals("proxy.example:3128", ((TextView) row.findViewById(R.id.proxyName)).getText().toString());
		assertEquals("1 networks", ((TextView) row.findViewById(R.id.proxy_connected_networks)).getText().toString());
		// With no autoConnect stored, the box starts checked.
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxAutoConnect)).isChecked());
		Menu menu = AppHost.sherlockMenu(activity);
		assertNotNull(menu.findItem(R.id.addProxyButton));
		assertNotNull(menu.findItem(R.id.prefButton));
		// No connectedProxy is stored, so the toggle item shows the off title.
		assertEquals(activity.getString(R.string.toggleButton_text_off), menu.findItem(R.id.toggleButton).getTitle());
	}

	@Test
	public void toggleItemShowsWhetherAProxyIsOn() {
		// Any stored connectedProxy id, even one with no matching row, makes the toggle show the
		// on title.
		prefs.edit().putLong("connectedProxy", 7).commit();
		ProxyListActivity activity = AppHost.launch();
		MenuItem toggle = AppHost.sherlockMenu(activity).findItem(R.id.toggleButton);
		assertEquals(activity.getString(R.string.toggleButton_text_on), toggle.getTitle());

		// A PROXY_CHANGED broadcast with newproxy -1 turns the same item back to the off title
		// once the looper runs the receiver.
		activity.sendBroadcast(new Intent("com.dordador.autoproxy.PROXY_CHANGED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("newproxy", -1L));
		AppHost.idle();
		assertEquals(activity.getString(R.string.toggleButton_text_off), toggle.getTitle());
	}

	@Test
	public void startWritesItsLogToNewLogFromTheLogLevelUp() throws IOException {
		AppHost.launch();
		// The log file sits under the app's cache directory on external storage.
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dordador.autoproxy_lite/cache/newLog.log");
		// Each entry is written as level letter, slash, tag, a tab, then the message.
		assertTrue(read(log).contains("V/tproxy-PL\tProxyListActivity onCreate"));

		// Raising the level to INFO drops the debug line but keeps the info line.
		Log.logLevel = android.util.Log.INFO;
		Log.d("test", "below the level");
		Log.i("test", "at the level");
		assertFalse(read(log).contains("below the level"));
		assertTrue(read(log).contains("I/test\tat the level"));

		// With no file named, messages go to logcat alone.
		Log.logFileName = null;
		// Only checks that logging with a null file name does not throw.
		Log.i("test", "no file");
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void emptyListShowsItsTextAndTheCheckboxWritesAutoConnect() {
		ProxyListActivity activity = AppHost.launch();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// A fresh database has no proxies, so the list is empty and its empty view shows
		// no_proxies.
		assertEquals(0, list.getCount());
		assertEquals(activity.getString(R.string.no_proxies), ((TextView) list.getEmptyView()).getText().toString());

		((CheckBox) activity.findViewById(R.id.checkBoxAutoConnect)).performClick();
		// The click unchecks the box. The read's default of true means a false can only come from
		// that write.
		assertFalse(prefs.getBoolean("autoConnect", true));
	}

	@Test
	public void rowIconTellsTheTypeAndTheConnectedProxy() {
		AppHost.storeProxy("socks.example", 1080, "socks");
		// A pac proxy stores its script URL as the host and 0 as the port.
		Proxy pac = AppHost.storeProxy("http://wpad.example/proxy.pac", 0, "pac");
		prefs.edit().putLong("connectedProxy", pac.getRowId()).commit();
		ListView list = (ListView) AppHost.launch().findViewById(android.R.id.list);

		assertEquals(R.drawable.proxy_socks, icon(list.getChildAt(0)));
		// The socks proxy is the first row. The pac proxy gets the connected icon because its id
		// is stored as connectedProxy.
		assertEquals(R.drawable.proxy_pac_connected, icon(list.getChildAt(1)));
	}

	/**
	 * Reads back which drawable resource the row's icon was created from.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.proxyIcon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartCopiesTheAssetsRunnableAndPrunesLogs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File log = new File(app.getDir("logs", 0), "tproxy.log");
		// 600 KiB in which each byte holds its offset divided by 1024, cast to a byte, so each
		// kilobyte differs from its neighbours and the kept tail can be told apart.
		byte[] old = new byte[600 * 1024];
		for (int i = 0; i < old.length; i++)
			old[i] = (byte) (i / 1024);
		Files.write(log.toPath(), old);

		AppHost.launch();

		for (String asset : new String[] { "cntlm", "log.sh", "ntlm.sh", "proxy.sh", "redsocks" }) {
			File copied = new File(app.getFilesDir(), asset);
			// Polls the executable bit up to 50 times, 20 ms apart (about one second), so a copy
			// still running after launch returns has time to finish.
			for (int i = 0; i < 50 && !copied.canExecute(); i++)
				Thread.sleep(20);
			assertTrue(asset, copied.canExecute());
		}
		// Launch cut the log to its last 512 KiB. For the 600 KiB file, that keeps the bytes from
		// offset 88 KiB to the end.
		assertArrayEquals(Arrays.copyOfRange(old, old.length - 512 * 1024, old.length), Files.readAllBytes(log.toPath()));
	}

	@Test
	public void rowDialogShowsTheProxyAndConnectsEditsOrCancels() {
		Proxy proxy = AppHost.storeProxy("proxy.example", 3128, "http");
		Network.associateProxyToMobile(cr, "internet", proxy.getRowId());
		ProxyListActivity activity = AppHost.launch();
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		// The tap passes the proxy's row id as the item id.
		list.performItemClick(list.getChildAt(0), 0, proxy.getRowId());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists host, port, type, auth state and the count of tied networks, one per
		// line.
		assertEquals("Host: proxy.example\nPort: 3128\nType: http\nAuthentication: disabled\nNetworks: 1", shadowOf(dialog).getMessage().toString());
		// Positive connects by sending startService for ProxyService with the proxyActionStart
		// action and the row id in _id.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(ProxyService.class.getName(), start.getComponent().getClassName());
		assertEquals("proxyActionStart", start.getAction());
		assertEquals((long) proxy.getRowId(), start.getLongExtra("_id", -1));

		list.performItemClick(list.getChildAt(0), 0, proxy.getRowId());
		// Neutral opens the editor for the same row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditProxyActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals((long) proxy.getRowId(), edit.getLongExtra("_id", -1));

		list.performItemClick(list.getChildAt(0), 0, proxy.getRowId());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Negative only dismisses the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Long-presses the first row, then performs the item by id on the context menu held in the
	 * window's own field.
	 */
	private static void longPressAndChoose(ProxyListActivity activity, int item) {
		((ListView) activity.findViewById(android.R.id.list)).getChildAt(0).performLongClick();
		android.view.Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
		menu.performIdentifierAction(item, 0);
		AppHost.idle();
	}

	@Test
	public void contextMenuConnectsEditsAndRemovesWithRulesAndNetworks() {
		Proxy proxy = AppHost.storeProxy("proxy.example", 3128, "http");
		Network.associateProxyToMobile(cr, "internet", proxy.getRowId());
		ProxyListActivity activity = AppHost.launch();

		// Items 1, 2 and 3 connect, edit and remove, as the checks after each call show.
		longPressAndChoose(activity, 1);
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals("proxyActionStart", start.getAction());
		assertEquals((long) proxy.getRowId(), start.getLongExtra("_id", -1));

		longPressAndChoose(activity, 2);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditProxyActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals((long) proxy.getRowId(), edit.getLongExtra("_id", -1));

		longPressAndChoose(activity, 3);
		// Removing deletes the proxy row, every rule for it and the network tied to it.
		assertEquals(null, Proxy.findById(cr, proxy.getRowId()));
		assertEquals(0, RuleList.getByProxyId(cr, proxy.getRowId()).size());
		assertEquals(-1, Network.findNetworkId(cr, "internet"));
	}

	@Test
	public void addItemOpensTheEditor() {
		ProxyListActivity activity = AppHost.launch();
		// The item goes through the native menu, so ActionBarSherlock dispatches it as it would on
		// a phone.
		AppHost.clickMenuItem(activity, R.id.addProxyButton);
		assertEquals(EditProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
