/*
 * Stores a proxy tied to one Wi-Fi network, opens NetworkListActivity and checks that the first
 * row shows the gateway, DHCP server, netmask, quoted SSID and the proxy's host:port name. Tapping
 * that row removes the network, which leaves the adapter empty and the SSID no longer found.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.autoproxy_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkListActivityTest {
	@Test
	public void listsNetworksWithTheirProxyAndTapRemoves() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Proxy proxy = AppHost.storeProxy("proxy.example", 3128, "http");
		// The SSID is stored with its quotes, and the later lookup uses the same quoted form.
		long id = Network.associateProxyToWifi(cr, "192.168.1.1", "\"home\"", "bssid", "255.255.255.0", "192.168.1.2", proxy.getRowId());

		NetworkListActivity activity = Robolectric.buildActivity(NetworkListActivity.class).setup().get();
		ListView list = activity.getListView();
		android.view.View row = list.getChildAt(0);
		assertEquals("192.168.1.1", ((TextView) row.findViewById(R.id.networkgateway)).getText().toString());
		assertEquals("192.168.1.2", ((TextView) row.findViewById(R.id.networkdhcpserver)).getText().toString());
		assertEquals("255.255.255.0", ((TextView) row.findViewById(R.id.networknetmask)).getText().toString());
		assertEquals("\"home\"", ((TextView) row.findViewById(R.id.networkSSID)).getText().toString());
		assertEquals("proxy.example:3128", ((TextView) row.findViewById(R.id.networkproxy)).getText().toString());

		// The id argument is the network row id that associateProxyToWifi returned.
		list.performItemClick(row, 0, id);
		assertEquals(0, list.getAdapter().getCount());
		// findNetworkId gives -1 once no row has that SSID.
		assertEquals(-1, Network.findNetworkId(cr, "\"home\""));
	}
}
