package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.dordador.autoproxy_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyListActivityTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	private ProxyListActivity start() {
		AppHost.bindProxyService();
		ProxyListActivity activity = Robolectric.buildActivity(ProxyListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startShowsStoredProxyWithItsNetworksCheckboxAndMenu() {
		long id = Proxy.createProxy(cr, "", 0, "http", "", "");
		Proxy proxy = Proxy.findById(cr, id);
		proxy.setHost("proxy.example");
		proxy.setPort(3128);
		Network.associateProxyToMobile(cr, "internet", id);

		ProxyListActivity activity = start();

		View row = ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0);
		assertEquals("proxy.example:3128", ((TextView) row.findViewById(R.id.proxyName)).getText().toString());
		assertEquals("1 networks", ((TextView) row.findViewById(R.id.proxy_connected_networks)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxAutoConnect)).isChecked());
		Menu menu = AppHost.sherlockMenu(activity);
		assertNotNull(menu.findItem(R.id.addProxyButton));
		assertNotNull(menu.findItem(R.id.prefButton));
		assertEquals(activity.getString(R.string.toggleButton_text_off), menu.findItem(R.id.toggleButton).getTitle());
	}
}
