/*
 * Counts the machine's IP addresses over all network interfaces, filtered by the public static
 * flags includeLocal, excludeIpv6 and excludeIpv4. When assignedInterface is non-empty, the count
 * is fixed at 1 without enumerating anything.
 */
package com.teltario.filemanager.samba.b;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkAddressCounter {
	public static boolean includeLocal = false;
	public static boolean excludeIpv6 = false;
	public static boolean excludeIpv4 = false;
	private static String assignedInterface = "";

	public static final int countAddresses() {
		int count = 0;
		if (hasAssignedInterface()) {
			System.out.println("Interface has assigned.");
			count = 1;
		} else {
			// If enumeration throws, the exception is swallowed and the count reached so far is
			// returned.
			try {
				Enumeration networkInterfaces = NetworkInterface
						.getNetworkInterfaces();
				while (networkInterfaces.hasMoreElements()) {
					NetworkInterface networkInterface = (NetworkInterface) networkInterfaces
							.nextElement();
					Enumeration allAddresses = networkInterface
							.getInetAddresses();
					while (allAddresses.hasMoreElements()) {
						InetAddress address = (InetAddress) allAddresses
								.nextElement();
						if (isCountable(address)) {
							count++;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return count;
	}

	private static final boolean isCountable(InetAddress address) {
		return ((includeLocal)
				|| ((!address.isLoopbackAddress()) && (!address
						.isLinkLocalAddress())))
				&& (((!excludeIpv6) || (!(address instanceof Inet6Address))))
				&& (((!excludeIpv4) || (!(address instanceof Inet4Address))));
	}

	private static final boolean hasAssignedInterface() {
		return assignedInterface.length() > 0;
	}

}
