/*
 * Stand-in for the PAC proxy selector library, which no registry serves: written from its one
 * caller, ProxyService.pac(). It runs the PAC script's FindProxyForURL(url, host) with Rhino and
 * turns its answer into java.net.Proxy objects, in order. A script error reaches the caller as
 * Rhino's EcmaError.
 */
package com.ziesemer.utils.pacProxySelector;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class PacProxySelector {
	private final Scriptable scope;

	public PacProxySelector(Reader pacScript) throws IOException {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			cx.evaluateReader(scope, pacScript, "pac", 1, null);
		} finally {
			Context.exit();
		}
	}

	/** One Proxy per entry of the answer: PROXY as HTTP, SOCKS as SOCKS, DIRECT as NO_PROXY. */
	public List<Proxy> select(URI uri) {
		String answer;
		Context cx = Context.enter();
		try {
			Function find = (Function) scope.get("FindProxyForURL", scope);
			answer = Context.toString(find.call(cx, scope, scope, new Object[] { uri.toString(), uri.getHost() }));
		} finally {
			Context.exit();
		}
		List<Proxy> proxies = new ArrayList<Proxy>();
		for (String entry : answer.split(";")) {
			String[] parts = entry.trim().split("\\s+");
			if (parts[0].equalsIgnoreCase("DIRECT")) {
				proxies.add(Proxy.NO_PROXY);
			} else if (parts.length > 1 && (parts[0].equalsIgnoreCase("PROXY") || parts[0].equalsIgnoreCase("SOCKS"))) {
				Proxy.Type type = parts[0].equalsIgnoreCase("PROXY") ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
				int colon = parts[1].lastIndexOf(':');
				proxies.add(new Proxy(type, new InetSocketAddress(parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1)))));
			}
		}
		return proxies;
	}
}
