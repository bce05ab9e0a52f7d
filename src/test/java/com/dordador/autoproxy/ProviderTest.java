/*
 * Checks Provider both through the content resolver and through the provider object: tying a proxy
 * to a mobile APN and untying it with a null proxy, writing auth info onto a proxy row, and
 * serving a row URI returned by insert for query, update, type and delete.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void providerTiesNetworksAndStoresAuthInfo() {
		// The client hands back the in-process Provider instance, so its own methods beyond the
		// ContentProvider ones can be called.
		Provider provider = (Provider) cr.acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
		long proxyId = Proxy.createProxy(cr, "127.0.0.1", 3128, "http", "", "");
		long networkId = Network.associateProxyToMobile(cr, "internet", null);

		assertTrue(provider.associateProxyToNetwork(proxyId, networkId));
		// The tied proxy's id comes back here; after untying, the same lookup gives 0.
		assertEquals(proxyId, Network.getAssociatedProxyId(cr, "internet"));
		// A null proxy unties a stored APN or Wi-Fi network.
		assertEquals(networkId, Network.associateProxyToMobile(cr, "internet", null));
		assertEquals(0, Network.getAssociatedProxyId(cr, "internet"));
		long wifiId = Network.associateProxyToWifi(cr, "192.168.1.1", "\"home\"", "bssid", "255.255.255.0", "192.168.1.1", proxyId);
		// Associating the same Wi-Fi network again returns its existing row id rather than a new
		// one.
		assertEquals(wifiId, Network.associateProxyToWifi(cr, "192.168.1.1", "\"home\"", "bssid", "255.255.255.0", "192.168.1.1", null));

		assertTrue(provider.addAuthInfo(proxyId, "bob", "secret"));
		Proxy proxy = Proxy.findById(cr, proxyId);
		assertEquals("bob", proxy.getUsername());
		assertEquals("secret", proxy.getPassword());
		// A proxy created with a username and password has auth switched on without any setAuth
		// call.
		assertTrue(Proxy.findById(cr, Proxy.createProxy(cr, "127.0.0.1", 3128, "http", "bob", "secret")).getAuth());
	}

	@Test
	public void rowUriFromInsertIsServed() {
		ContentValues values = new ContentValues();
		values.put("ssid", "internet");
		// Only ssid is set; the returned URI names the new row.
		Uri row = cr.insert(Provider.NETWORK_URI, values);

		Cursor c = cr.query(row, new String[] { "ssid" }, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		values.put("ssid", "wap");
		assertEquals(1, cr.update(row, values, null, null));
		// A single-row URI reports the item MIME type.
		assertEquals("vnd.android.cursor.item/vnd.dordador.networks", cr.getType(row));
		assertEquals(1, cr.delete(row, null, null));
		// After the rename and the delete, no row has the new SSID.
		assertEquals(-1, Network.findNetworkId(cr, "wap"));
	}
}
