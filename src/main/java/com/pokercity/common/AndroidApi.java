/*
 * Gives a device hardware address as a text identifier, taken from the first network interface
 * that reports one.
 */
package com.pokercity.common;

import java.net.NetworkInterface;
import java.util.Collections;

public class AndroidApi {

	//The first hardware address among the device's network interfaces, as colon-separated hex; "" when none has one
	public static String GetMacAddr() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder macAddr = new StringBuilder();
				for (byte b : mac) {
					// Each byte prints as two uppercase hex digits, so bytes 0x0A and 0xFF give
					// "0A:FF".
					macAddr.append(macAddr.length() == 0 ? "" : ":").append(String.format("%02X", b));
				}
				return macAddr.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
