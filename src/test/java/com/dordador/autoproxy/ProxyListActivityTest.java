package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyListActivityTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void startShowsStoredProxyWithItsNetworksCheckboxAndMenu() {
		long id = Proxy.createProxy(cr, "", 0, "http", "", "");
		Proxy proxy = Proxy.findById(cr, id);
		proxy.setHost("proxy.example");
		proxy.setPort(3128);
		Network.associateProxyToMobile(cr, "internet", id);

		ProxyListActivity activity = AppHost.launch();

		View row = ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0);
		assertEquals("proxy.example:3128", ((TextView) row.findViewById(R.id.proxyName)).getText().toString());
		assertEquals("1 networks", ((TextView) row.findViewById(R.id.proxy_connected_networks)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxAutoConnect)).isChecked());
		Menu menu = AppHost.sherlockMenu(activity);
		assertNotNull(menu.findItem(R.id.addProxyButton));
		assertNotNull(menu.findItem(R.id.prefButton));
		assertEquals(activity.getString(R.string.toggleButton_text_off), menu.findItem(R.id.toggleButton).getTitle());
	}

	@Test
	public void toggleItemShowsWhetherAProxyIsOn() {
		prefs.edit().putLong("connectedProxy", 7).commit();
		ProxyListActivity activity = AppHost.launch();
		MenuItem toggle = AppHost.sherlockMenu(activity).findItem(R.id.toggleButton);
		assertEquals(activity.getString(R.string.toggleButton_text_on), toggle.getTitle());

		activity.sendBroadcast(new Intent("com.dordador.autoproxy.PROXY_CHANGED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("newproxy", -1L));
		AppHost.idle();
		assertEquals(activity.getString(R.string.toggleButton_text_off), toggle.getTitle());
	}

	@Test
	public void startWritesItsLogToNewLogFromTheLogLevelUp() throws IOException {
		AppHost.launch();
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dordador.autoproxy_lite/cache/newLog.log");
		assertTrue(read(log).contains("V/tproxy-PL\tProxyListActivity onCreate"));

		Log.logLevel = android.util.Log.INFO;
		Log.d("test", "below the level");
		Log.i("test", "at the level");
		assertFalse(read(log).contains("below the level"));
		assertTrue(read(log).contains("I/test\tat the level"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
