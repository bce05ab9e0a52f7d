/*
 * Static helpers over the rows at Provider.NETWORK_URI that link a network to a proxy id. Rows are
 * keyed by the "ssid" column, which holds the APN name for mobile networks; Wi-Fi rows also keep
 * gateway, bssid, subnet and DHCP server address. The two associate methods update or insert: they
 * look a row up by ssid, rewrite proxyid when it differs, and otherwise insert a new row. Lookups
 * match Wi-Fi rows by DHCP details rather than ssid, and APN rows by exact name, returning -1 when
 * nothing matches.
 */
package com.dordador.autoproxy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.text.format.Formatter;

public class Network {

	/**
	 * Returns the number of rows the provider reports as deleted.
	 */
	public static int deleteById(ContentResolver cr, long networkId) {
		return cr.delete(Provider.NETWORK_URI, "_id" + "=" + networkId,
				null);
	}

	/**
	 * Returns the id of the matched or inserted row. The APN is passed as a bound argument to a
	 * LIKE match.
	 */
	public static long associateProxyToMobile(ContentResolver cr, String apn,
			Long proxyId) {
		String[] projection = new String[] { "_id", "proxyid" };
		long networkId;
		Cursor c = cr.query(Provider.NETWORK_URI, projection, "ssid"
				+ " LIKE ?", new String[] { String.valueOf(apn) }, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			networkId = c.getLong(0);
			long OldProxyId = c.getLong(1);
			// A null proxyId never equals the stored id, so an existing row gets null written to
			// proxyid; a new row simply leaves the column out.
			if (!Long.valueOf(OldProxyId).equals(proxyId))
				associateProxyToNetwork(cr, proxyId, networkId);
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put("ssid", apn);
			if (proxyId != null) {
				initialValues.put("proxyid", proxyId);
			}
			Uri NewNetworkUri = cr.insert(Provider.NETWORK_URI, initialValues);
			// The new row's id is taken from the last path segment of the returned URI.
			networkId = ContentUris.parseId(NewNetworkUri);
		}

		if (c != null) {
			c.close();
		}
		return networkId;
	}

	public static long associateProxyToWifi(ContentResolver cr, String gw,
			String ssid, String bssid, String subnet, String serverip,
			Long proxyId) {
		String[] projection = new String[] { "_id", "proxyid" };
		long networkId;
		// The ssid is placed inside the SQL text, so single quotes are doubled: "Cafe's" becomes
		// 'Cafe''s'.
		String newSsid = ssid.replace("'", "''");
		Cursor c = cr.query(Provider.NETWORK_URI, projection, "ssid"
				+ " LIKE '" + newSsid + "'", null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			networkId = c.getLong(0);
			long OldProxyId = c.getLong(1);
			if (!Long.valueOf(OldProxyId).equals(proxyId))
				associateProxyToNetwork(cr, proxyId, networkId);
		} else {
			ContentValues initialValues = new ContentValues();
			// Only a new row records these details; a row already matched by ssid keeps its old
			// ones and only proxyid may change.
			initialValues.put("gateway", gw);
			initialValues.put("ssid", ssid);
			initialValues.put("bssid", bssid);
			initialValues.put("subnet", subnet);
			initialValues.put("serverip", serverip);
			if (proxyId != null) {
				initialValues.put("proxyid", proxyId);
			}
			Uri NewNetworkUri = cr.insert(Provider.NETWORK_URI, initialValues);
			networkId = ContentUris.parseId(NewNetworkUri);
		}

		if (c != null) {
			c.close();
		}
		return networkId;
	}

	/**
	 * True when at least one row changed; both callers ignore the result.
	 */
	private static boolean associateProxyToNetwork(ContentResolver cr,
			Long proxyid, long networkid) {
		ContentValues values = new ContentValues();
		values.put("proxyid", proxyid);
		return cr.update(Provider.NETWORK_URI, values, "_id" + "="
				+ networkid, null) > 0;
	}

	/**
	 * Compares dotted-quad strings made by convertIP from the DhcpInfo ints, so the stored columns
	 * must use the same format. Returns the first match, or -1.
	 */
	public static long findNetworkId(ContentResolver cr, DhcpInfo network) {
		long netId = -1;

		// Find the network matching this gateway, subnet and DHCP server ip
		String[] projection = new String[] { "_id", "proxyid" };
		String selection = "gateway" + "='" + convertIP(network.gateway)
				+ "' and " + "subnet" + "='"
				+ convertIP(network.netmask) + "' and " + "serverip"
				+ "='" + convertIP(network.serverAddress) + "'";
		Cursor c = cr.query(Provider.NETWORK_URI, projection, selection, null,
				null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			netId = c.getLong(0);
		}
		if (c != null) {
			c.close();
		}
		return netId;
	}

	/**
	 * Exact equality here, unlike the LIKE used when associating.
	 */
	public static long findNetworkId(ContentResolver cr, String apn) {
		long netId = -1;

		// Find the network stored under this APN name
		String[] projection = new String[] { "_id", "proxyid" };
		Cursor c = cr.query(Provider.NETWORK_URI, projection, "ssid"
				+ "=?", new String[] { String.valueOf(apn) }, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			netId = c.getLong(0);
		}
		if (c != null) {
			c.close();
		}
		return netId;
	}

	public static String convertIP(int unconvertedIp) {
		return Formatter.formatIpAddress(unconvertedIp);
	}

	/**
	 * Two queries: the first finds the row id and the second reads proxyid. When no network
	 * matches, the id -1 matches no row, so -1 is returned.
	 */
	public static long getAssociatedProxyId(ContentResolver cr, DhcpInfo network) {
		long proxyId = -1;
		String[] projection = new String[] { "_id", "proxyid" };
		long networkId = findNetworkId(cr, network);
		Cursor c = cr.query(Provider.NETWORK_URI, projection, "_id" + "="
				+ networkId, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			proxyId = c.getLong(1);
		}
		if (c != null) {
			c.close();
		}
		return proxyId;
	}

	/**
	 * Same two-step lookup as above, keyed by APN name.
	 */
	public static long getAssociatedProxyId(ContentResolver cr, String apn) {
		long proxyId = -1;
		String[] projection = new String[] { "_id", "proxyid" };
		long networkId = findNetworkId(cr, apn);
		Cursor c = cr.query(Provider.NETWORK_URI, projection, "_id" + "="
				+ networkId, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			proxyId = c.getLong(1);
		}
		if (c != null) {
			c.close();
		}
		return proxyId;
	}
}
