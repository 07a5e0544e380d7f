/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (zephyr.android.HxMBT), which no registry serves.
 * A device stand-in written from the app's calls: it connects to a device that the Bluetooth
 * adapter knows as bonded, and passes on the data packets handed to its comms as the strap
 * would send them.
 */
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BTClient {
    private final BluetoothDevice device;
    private final List<ConnectListenerImpl> listeners = new ArrayList<>();
    private final BTComms comms = new BTComms();
    private boolean connected;

    public BTClient(BluetoothAdapter adapter, String mac) {
        device = adapter.getRemoteDevice(mac);
        connected = adapter.isEnabled() && adapter.getBondedDevices().contains(device);
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        listeners.add(listener);
    }

    public void removeConnectedEventListener(ConnectListenerImpl listener) {
        listeners.remove(listener);
    }

    public boolean IsConnected() {
        return connected;
    }

    /** Starts the data flow: each listener gets the connection. */
    public void start() {
        if (!connected) return;
        for (ConnectListenerImpl l : new ArrayList<>(listeners)) {
            l.Connected(new ConnectedEvent<>(this));
        }
    }

    public void Close() {
        connected = false;
        comms.close();
    }

    public BTComms getComms() {
        return comms;
    }
}
