/*
 * Stand-in for the PAC proxy selector library, which no registry serves: written from its one
 * caller, ProxyService.pac(). It runs the PAC script's FindProxyForURL(url, host) with Rhino and
 * turns its answer into java.net.Proxy objects, in order. A script error reaches the caller as
 * Rhino's EcmaError. Before the script, it defines the functions that the PAC format gives every
 * PAC file (isPlainHostName, dnsDomainIs, shExpMatch, isInNet, dateRange, ...), written here from
 * the format's definition; names are resolved with java.net.InetAddress, and one that does not
 * resolve gives null from dnsResolve and false from isResolvable and isInNet.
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

/**
 * The constructor evaluates the PAC helper functions and then the script into one scope, so the
 * script can call those helpers and select can later look up FindProxyForURL in that same scope.
 * Each method enters and exits its own Rhino context around its script work. Each answer entry is
 * split on whitespace; entries that are neither DIRECT nor PROXY or SOCKS followed by an address
 * add nothing, so a blank answer gives an empty list.
 */
public class PacProxySelector {
	private static final String PAC_FUNCTIONS = """
		var pacDays = ['SUN', 'MON', 'TUE', 'WED', 'THU', 'FRI', 'SAT'];
		var pacMonths = ['JAN', 'FEB', 'MAR', 'APR', 'MAY', 'JUN', 'JUL', 'AUG', 'SEP', 'OCT', 'NOV', 'DEC'];
		function isPlainHostName(host) { return host.indexOf('.') < 0; }
		function dnsDomainIs(host, domain) { return host.length >= domain.length && host.substring(host.length - domain.length) == domain; }
		function localHostOrDomainIs(host, hostdom) { return host == hostdom || (isPlainHostName(host) && hostdom.indexOf(host + '.') == 0); }
		function dnsResolve(host) {
			try { return String(java.net.InetAddress.getByName(host).getHostAddress()); } catch (e) { return null; }
		}
		function isResolvable(host) { return dnsResolve(host) != null; }
		function myIpAddress() {
			try { return String(java.net.InetAddress.getLocalHost().getHostAddress()); } catch (e) { return '127.0.0.1'; }
		}
		function pacIp(address) { var p = address.split('.'); return (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }
		function isInNet(host, pattern, mask) {
			var ip = dnsResolve(host);
			return ip != null && (pacIp(ip) & pacIp(mask)) == (pacIp(pattern) & pacIp(mask));
		}
		function dnsDomainLevels(host) { return host.split('.').length - 1; }
		function shExpMatch(str, shexp) {
			return new RegExp('^' + shexp.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(str);
		}
		// Takes a trailing "GMT" off args; gives [weekday, day, month, year, hours, minutes, seconds] now.
		function pacNow(args) {
			var d = new Date();
			if (args[args.length - 1] != 'GMT') return [d.getDay(), d.getDate(), d.getMonth(), d.getFullYear(), d.getHours(), d.getMinutes(), d.getSeconds()];
			args.pop();
			return [d.getUTCDay(), d.getUTCDate(), d.getUTCMonth(), d.getUTCFullYear(), d.getUTCHours(), d.getUTCMinutes(), d.getUTCSeconds()];
		}
		// A range whose end comes before its start wraps round, as FRI to MON or OCT to MAR do.
		function pacInRange(value, low, high) { return low <= high ? low <= value && value <= high : value >= low || value <= high; }
		function weekdayRange() {
			var args = [].slice.call(arguments), now = pacNow(args), low = pacDays.indexOf(args[0]);
			return pacInRange(now[0], low, args.length > 1 ? pacDays.indexOf(args[1]) : low);
		}
		// Each bound is a day (1 to 31), a month name or a year, alone or as day month, month year or day month year.
		function dateRange() {
			var args = [].slice.call(arguments), now = pacNow(args), half = Math.ceil(args.length / 2);
			var low = args.slice(0, half), high = args.length > 1 ? args.slice(half) : low;
			function key(bound, ofNow) {
				var k = [0, 0, 0];
				bound.forEach(function (p) {
					var i = typeof p == 'string' ? 1 : p > 31 ? 0 : 2;
					k[i] = ofNow ? [now[3], now[2], now[1]][i] : i == 1 ? pacMonths.indexOf(p) : p;
				});
				return (k[0] * 12 + k[1]) * 32 + k[2];
			}
			return pacInRange(key(low, true), key(low), key(high));
		}
		// timeRange(hour), (hour1, hour2), (hour1, min1, hour2, min2) or (hour1, min1, sec1, hour2, min2, sec2): from the start up to the end.
		function timeRange() {
			var args = [].slice.call(arguments), now = pacNow(args), half = args.length == 1 ? 1 : args.length / 2;
			function seconds(bound) { return (bound[0] || 0) * 3600 + (bound[1] || 0) * 60 + (bound[2] || 0); }
			var low = seconds(args.slice(0, half)), high = args.length == 1 ? low + 3600 : seconds(args.slice(half)), t = seconds(now.slice(4));
			return low <= high ? low <= t && t < high : t >= low || t < high;
		}
		""";

	private final Scriptable scope;

	public PacProxySelector(Reader pacScript) throws IOException {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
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
