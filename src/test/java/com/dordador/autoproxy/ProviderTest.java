package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void providerTiesNetworksAndStoresAuthInfo() {
		Provider provider = (Provider) cr.acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
		long proxyId = Proxy.createProxy(cr, "127.0.0.1", 3128, "http", "", "");
		long networkId = Network.associateProxyToMobile(cr, "internet", null);

		assertTrue(provider.associateProxyToNetwork(proxyId, networkId));
		assertEquals(proxyId, Network.getAssociatedProxyId(cr, "internet"));

		assertTrue(provider.addAuthInfo(proxyId, "bob", "secret"));
		Proxy proxy = Proxy.findById(cr, proxyId);
		assertEquals("bob", proxy.getUsername());
		assertEquals("secret", proxy.getPassword());
	}
}
