/*
 * Drives ProxyService end to end under Robolectric. Each test launches ProxyListActivity, starts a
 * connect through the activity or a network broadcast, then hands the queued start intent to the
 * service and runs its worker looper with AppHost. Results are checked on the loopback ports the
 * started daemons listen on, the rules file named by IPTABLES_STATE, default shared preferences,
 * broadcasts and notifications. UidTraffic replaces TrafficStats so the traffic counters move.
 * After each test, the no-redirect marker is deleted and a stop action is handled.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering UidTraffic as a shadow replaces TrafficStats' per-uid counters for every test in
 * this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProxyServiceTest.UidTraffic.class)
public class ProxyServiceTest {
	/** The app's traffic as the phone counts it; Robolectric counts none. */
	@Implements(TrafficStats.class)
	public static class UidTraffic {
		/**
		 * Received and sent counters both return this one value; tests add to it to simulate
		 * traffic.
		 */
		static long bytes = 1000;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return bytes;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return bytes;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The test run must set IPTABLES_STATE to the file the rules end up in; rules() reads it back.
	 */
	private final File iptables = new File(System.getenv("IPTABLES_STATE"));
	private ProxyListActivity activity;

	@Before
	public void install() {
		// Launching first copies the assets and binds the service, which every connect needs.
		activity = AppHost.launch();
	}

	@After
	public void disconnect() throws IOException {
		// Removes the marker that rulesFallBackToDnatWithoutRedirect creates, so later tests use
		// REDIRECT again.
		Files.deleteIfExists(new File(iptables + ".noredirect").toPath());
		// Handling a stop action leaves the next test starting disconnected.
		AppHost.handle(new Intent(app, ProxyService.class).setAction("proxyActionStop"));
	}

	private ProxyService connect(Proxy proxy) {
		// toggleProxy queues a start intent. handleNextStartedService runs it on the service's
		// worker and returns the service, so its error fields can be read.
		activity.toggleProxy(proxy.getRowId());
		return AppHost.handleNextStartedService();
	}

	/**
	 * True when something accepts a TCP connection on that loopback port, which is how each
	 * started daemon is detected.
	 */
	private static boolean answers(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private String rules() throws IOException {
		return new String(Files.readAllBytes(iptables.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Scans from the newest broadcast for the latest PROXY_CHANGED and returns its newproxy; -2
	 * means none was sent and is also the extra's fallback.
	 */
	private long proxyChanged() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).getAction().equals("com.dordador.autoproxy.PROXY_CHANGED"))
				return sent.get(i).getLongExtra("newproxy", -2);
		return -2;
	}

	private Notification notification() {
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first shown notification is checked; null when none is showing.
		return shown.isEmpty() ? null : shown.get(0);
	}

	@Test
	public void httpProxyStartsRedsocksAppliesRulesAndNotifies() throws Exception {
		prefs.edit().putBoolean("logEnabled", true).commit();
		Proxy proxy = AppHost.storeProxy("127.0.0.1", 3128, "http");

		connect(proxy);

		// An http proxy has listeners on both 8123 and 8124, and the rules send port 443 to 8124.
		assertTrue(answers(8123));
		assertTrue(answers(8124));
		assertTrue(rules().contains("-p tcp --dport 3128 -d 127.0.0.1 -j ACCEPT"));
		assertTrue(rules().contains("-p tcp -d 192.168.0.0/16 -j ACCEPT"));
		assertTrue(rules().contains("-p tcp --dport 443 -j REDIRECT --to 8124"));
		assertEquals((long) proxy.getRowId(), prefs.getLong("connectedProxy", -1));
		assertEquals((long) proxy.getRowId(), proxyChanged());
		assertEquals("Connected to 127.0.0.1:3128", notification().extras.getString(Notification.EXTRA_TEXT));
		// Connecting creates one network tie for the stored proxy, which had none before.
		assertEquals(1, Proxy.findById(app.getContentResolver(), proxy.getRowId()).getAssociatedNetworkCount(app.getContentResolver()));
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/cache/tproxy.log");
		// The daemon log may appear after connect returns, so this waits up to five seconds for
		// it.
		for (int i = 0; i < 50 && !log.exists(); i++)
			Thread.sleep(100);
		assertTrue(log.exists());
	}

	@Test
	public void socksProxyRelaysEveryPortThrough8123() throws Exception {
		connect(AppHost.storeProxy("127.0.0.1", 1080, "socks"));

		assertTrue(answers(8123));
		assertFalse(answers(8124));
		// For socks, every TCP port goes to 8123, and nothing listens on 8124.
		assertTrue(rules().contains("-p tcp -j REDIRECT --to 8123"));
	}

	@Test
	public void ntlmProxyRunsCntlmAndRelaysThroughIt() throws Exception {
		Proxy proxy = AppHost.storeProxy("127.0.0.1", 3128, "ntlm");
		proxy.setAuth(true);
		proxy.setUsername("bob@corp");
		proxy.setPassword("secret");

		connect(proxy);

		// NTLM adds a listener on 8100, and redsocks.conf names port 8100 rather than the proxy's
		// 3128.
		assertTrue(answers(8100));
		assertTrue(answers(8123));
		String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "redsocks.conf").toPath()), StandardCharsets.UTF_8);
		assertTrue(conf.contains("port = 8100;"));
		assertEquals((long) proxy.getRowId(), prefs.getLong("connectedProxy", -1));
	}

	@Test
	public void pacProxyStartsTheProxyItNamesAndNothingForDirect() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-slot array lets the handler lambda read the answer that the test changes later.
		final String[] answer = { "PROXY 127.0.0.1:3128; DIRECT" };
		server.createContext("/proxy.pac", exchange -> {
			byte[] body = ("function FindProxyForURL(url, host) {\n"
					+ "\tif (isPlainHostName(host) || dnsDomainIs(host, \".lan\")) return \"PROXY 127.0.0.1:9\";\n"
					+ "\tif (shExpMatch(host, \"*.android.com\") && isInNet(\"127.0.0.1\", \"127.0.0.0\", \"255.0.0.0\")) return \"" + answer[0] + "\";\n"
					+ "\treturn \"PROXY 127.0.0.1:9\";\n}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// A pac proxy keeps the script URL as its host, with port 0.
			Proxy pac = AppHost.storeProxy("http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac", 0, "pac");

			connect(pac);
			assertTrue(answers(8123));
			assertEquals((long) pac.getRowId(), prefs.getLong("connectedProxy", -1));
			// Only the first entry of the answer is used, and the notification tags it (from pac).
			assertEquals("Connected to 127.0.0.1:3128(from pac)", notification().extras.getString(Notification.EXTRA_TEXT));

			AppHost.handle(new Intent(app, ProxyService.class).setAction("proxyActionStop"));
			// With a DIRECT answer nothing is started, and connectedProxy reads -1.
			answer[0] = "DIRECT";
			connect(pac);
			assertFalse(answers(8123));
			assertEquals(-1, prefs.getLong("connectedProxy", -1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void notificationDisconnectStopsDaemonsAndFlushesRules() throws Exception {
		Proxy proxy = AppHost.storeProxy("127.0.0.1", 3128, "http");
		connect(proxy);
		// The notification's first action holds the intent its disconnect button sends; the shadow
		// reads it out of the PendingIntent.
		Intent disconnect = shadowOf(notification().actions[0].actionIntent).getSavedIntent();

		AppHost.handle(disconnect);

		assertFalse(answers(8123));
		assertFalse(answers(8100));
		// An empty rules file means every rule was flushed.
		assertEquals("", rules());
		assertEquals(-1, prefs.getLong("connectedProxy", 0));
		// Stopping broadcasts -1 as the new proxy.
		assertEquals(-1, proxyChanged());
	}

	private void joinWifi(int gateway) {
		// Sets the Wi-Fi network info and DHCP info in the shadows first, so they are in place
		// when the state-change broadcast is handled.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = gateway;
		dhcp.netmask = 0x00ffffff;
		dhcp.serverAddress = gateway;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// The broadcast's receiver runs on the main looper, which the idle below drains.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		AppHost.idle();
	}

	@Test
	public void automaticModeFollowsTheWifiNetwork() throws Exception {
		Proxy proxy = AppHost.storeProxy("127.0.0.1", 3128, "http");
		int home = 0x0101a8c0; // 192.168.1.1
		Network.associateProxyToWifi(app.getContentResolver(), Network.convertIP(home), "\"home\"", "bssid", Network.convertIP(0x00ffffff), Network.convertIP(home), proxy.getRowId());

		joinWifi(home);
		// The receiver queued a start; handling it connects the proxy tied to that gateway.
		AppHost.handleNextStartedService();
		assertTrue(answers(8123));
		assertEquals((long) proxy.getRowId(), prefs.getLong("connectedProxy", -1));
		// Connecting automatically also opens ConnectionStatusActivity.
		assertEquals(ConnectionStatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A different gateway has no tie, so handling the next start disconnects.
		joinWifi(0x0102a8c0);
		AppHost.handleNextStartedService();
		assertFalse(answers(8123));
		assertEquals(-1, prefs.getLong("connectedProxy", 0));
	}

	@Test
	public void automaticModeStartsTheProxyOfTheMobileApn() throws Exception {
		Proxy proxy = AppHost.storeProxy("127.0.0.1", 3128, "http");
		Network.associateProxyToMobile(app.getContentResolver(), "internet", proxy.getRowId());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is cleared so the mobile network is the only one up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The extra info carries the APN name, which is matched against the stored internet tie.
		mobile.setExtraInfo("internet");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
		AppHost.idle();
		AppHost.handleNextStartedService();

		assertTrue(answers(8123));
		assertEquals((long) proxy.getRowId(), prefs.getLong("connectedProxy", -1));
	}

	@Test
	public void automaticModeOffDoesNothing() throws Exception {
		Proxy proxy = AppHost.storeProxy("127.0.0.1", 3128, "http");
		Network.associateProxyToWifi(app.getContentResolver(), Network.convertIP(0x0101a8c0), "\"home\"", "bssid", Network.convertIP(0x00ffffff), Network.convertIP(0x0101a8c0), proxy.getRowId());
		prefs.edit().putBoolean("autoConnect", false).commit();

		joinWifi(0x0101a8c0);
		AppHost.handleNextStartedService();

		assertFalse(answers(8123));
		// No PROXY_CHANGED broadcast was sent, so proxyChanged falls back to -2.
		assertEquals(-2, proxyChanged());
	}

	@Test
	public void notificationFollowsTheOption() {
		long id = AppHost.storeProxy("127.0.0.1", 3128, "http").getRowId();
		// always with persistent on shows an ongoing Not connected notification once the looper
		// runs the preference change.
		prefs.edit().putString("notificationOption", "always").putBoolean("notificationPersistent", true).commit();
		AppHost.idle();
		assertEquals("Not connected", notification().extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		prefs.edit().putString("notificationOption", "connected").commit();
		AppHost.idle();
		// connected hides the notification while nothing is connected.
		assertEquals(null, notification());

		prefs.edit().putLong("connectedProxy", id).commit();
		// The first 200 ms let the figures start from the current counters. The 3500000 bytes
		// added next read as Sent: 3.34 Mb, since 3500000 / 1048576 = 3.338, shown to two places.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		UidTraffic.bytes += 3500000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Connected to 127.0.0.1:3128", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Sent: 3.34 Mb", notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());

		// The figures stop with the service and start again with the next one.
		AppHost.destroyProxyService();
		UidTraffic.bytes += 3500000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// With the service destroyed, the added bytes do not show, and the line stays at 3.34.
		assertEquals("Sent: 3.34 Mb", notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());
		AppHost.bindProxyService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		UidTraffic.bytes += 3500000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After rebinding, the figures start again from the counters at that time, so another
		// 3500000 bytes still read 3.34 rather than a running total.
		assertEquals("Sent: 3.34 Mb", notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());

		prefs.edit().putString("notificationOption", "never").commit();
		// never removes the notification right after the commit, with no idle in between.
		assertEquals(null, notification());
	}

	@Test
	public void failuresAlertAndLeaveItDisconnected() throws Exception {
		Proxy empty = AppHost.storeProxy("", 3128, "http");
		// An empty host fails as malformed and shows a toast.
		assertEquals(ProxyService.RESULT_MALFORMED_PROXY, connect(empty).errorCode);
		assertEquals("Hostname/IP is empty", ShadowToast.getTextOfLatestToast());

		Proxy noPassword = AppHost.storeProxy("127.0.0.1", 3128, "http");
		noPassword.setAuth(true);
		noPassword.setUsername("bob");
		// Auth on without a password fails with that message.
		assertEquals("Authentication is enabled but password is not set", connect(noPassword).errorMessage);

		// A host under the reserved .invalid domain never resolves, which gives the connect-failed
		// code.
		assertEquals(ProxyService.RESULT_PROXY_CONNECT_FAILED, connect(AppHost.storeProxy("no.such.host.invalid", 3128, "http")).errorCode);

		// With 8123 already bound on loopback, the start fails with a proxy.sh message.
		try (ServerSocket taken = new ServerSocket(8123, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			ProxyService service = connect(AppHost.storeProxy("127.0.0.1", 3128, "http"));
			assertTrue(service.errorMessage.startsWith("Failed to start proxy.sh"));
		}
		// After these failures the proxy stays disconnected and no rules are left.
		assertEquals(-1, prefs.getLong("connectedProxy", 0));
		assertEquals("", rules());
	}

	@Test
	public void rulesFallBackToDnatWithoutRedirect() throws Exception {
		new File(iptables + ".noredirect").createNewFile();

		connect(AppHost.storeProxy("127.0.0.1", 3128, "http"));

		assertTrue(rules().contains("-p tcp --dport 443 -j DNAT --to-destination 127.0.0.1:8124"));
		assertFalse(rules().contains("REDIRECT"));
		assertTrue(answers(8123));
	}
}
