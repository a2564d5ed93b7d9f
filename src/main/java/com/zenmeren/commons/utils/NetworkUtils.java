/*
 * Two independent network queries. One walks the JVM's network interfaces for a usable IPv4
 * address. The other asks the Android ConnectivityManager whether the active network is connected.
 */
package com.zenmeren.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

	/**
	 * The device's IPv4 address on the local network: the first address of an active interface that
	 * is neither loopback nor link-local. Null when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			// getNetworkInterfaces can return null when there are no interfaces. Collections.list
			// then throws NullPointerException, which the catch below turns into a null result.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// IPv6 addresses are skipped, so a device with only IPv6 addresses gets null.
					if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			LogUtils.e(e);
		}
		return null;
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing active network both count as not available.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
