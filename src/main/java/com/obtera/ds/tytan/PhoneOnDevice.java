/*
 * Pairs a device name with a signal strength given at construction.
 */
package com.obtera.ds.tytan;

public class PhoneOnDevice {
	String deviceName = "";
	int signalStrength = 0;
	
	PhoneOnDevice (String name, int rssi) {
		deviceName = name;
		signalStrength = rssi;
	}
}
