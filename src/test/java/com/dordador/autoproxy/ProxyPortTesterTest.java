/*
 * Runs a one-thread fake HTTP proxy on a free loopback port that answers two requests. It refuses
 * the one whose first line names port 25 with 403 and accepts any other with 200. ProxyPortTester
 * checks ports 443 and 25 through it and must record 25 as not allowed and 443 as allowed.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyPortTesterTest {
	@Test
	public void recordsPortsTheProxyRefusesWith403() throws Exception {
		// Port 0 takes a free port, read back later with getLocalPort.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread proxy = new Thread(() -> {
				// Serves exactly two connections, one per checked port; any read or write error
				// ends the thread.
				for (int i = 0; i < 2; i++) {
					try (Socket client = server.accept()) {
						client.setSoTimeout(2000);
						InputStream in = client.getInputStream();
						String request = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine();
						// Only the first request line is read; ":25 " matches a target port of 25
						// followed by the space before the HTTP version.
						client.getOutputStream().write((request.contains(":25 ") ? "HTTP/1.1 403 Forbidden\r\n\r\n" : "HTTP/1.1 200 Connection established\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						// Like a real proxy, it keeps the connection open after answering.
						while (in.read() != -1)
							;
					} catch (Exception e) {
						return;
					}
				}
			});
			proxy.start();
			ProxyPortTester tester = new ProxyPortTester(new Proxy("127.0.0.1", server.getLocalPort(), "http"));

			tester.checkProxyPorts(new int[] { 443, 25 });
			// Waits up to five seconds for both connections to end; the results are checked after
			// that either way.
			proxy.join(5000);

			assertFalse(tester.isPortAllowed(25));
			assertTrue(tester.isPortAllowed(443));
		}
	}
}
