/*
 * Callbacks a heart rate monitor uses to report connection outcomes, disconnection and each heart
 * rate reading.
 */
package com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor;

public interface BluetoothHeartRateMonitorRequester {
	public void connected(String mac,String name);
	public void unableToConnect();
	public void disconnected();
	public void updateHeartRate(int i);
}
