/*
 * Connects to a Zephyr HxM heart rate strap over Bluetooth and forwards its readings to a
 * requester. Unless it is given an address, connect picks a bonded device whose name starts with
 * "HXM", then builds a BTClient and reports connected or unableToConnect. Once the library signals
 * a connection, the listener parses heart-rate/speed/distance packets on the library's thread. It
 * posts each rate as a string in a Message to Newhandler, which parses it on the handler's thread
 * and passes positive values to the requester.
 */
package com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Set;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.HRSpeedDistPacketInfo;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class BluetoothHeartRateMonitor {

	BluetoothAdapter adapter=null;
	BTClient _bt;
	BluetoothHeartRateMonitorRequester requester;
	ZephyrProtocol _protocol;
	NewConnectedListener _NConnListener;
	
	public BluetoothHeartRateMonitor(BluetoothHeartRateMonitorRequester requester) {
		this.requester=requester;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * startImmediately only decides whether _bt.start() runs; the requester is told it is
	 * connected either way when the client reports a connection.
	 */
	public void connect(String addr, boolean startImmediately) {
		if (addr==null) {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			if (pairedDevices.size()>0) {
				for (BluetoothDevice device : pairedDevices) {
					if (device.getName().startsWith("HXM")) {
						addr=device.getAddress();
						break;
					}
				}
			}
			// no paired HxM found: fall back to the default device address
			if (addr==null) {
				addr="00:07:80:9D:8A:E8";
			}
		}
		try {
			String add=addr;
			// An exception from any step, including this name lookup, is reported as
			// unableToConnect.
			String deviceName = adapter.getRemoteDevice(add).getName();
			_bt = new BTClient(adapter, add);
			_NConnListener = new NewConnectedListener(Newhandler,Newhandler);
			_bt.addConnectedEventListener(_NConnListener);
			
			if (_bt.IsConnected()) {
				if (startImmediately) {
					_bt.start();
				}
				requester.connected(add, deviceName);
			} else {
				requester.unableToConnect();
			}
			
		} catch (Exception e) {
			requester.unableToConnect();
		}
	
	}
	
	public void disconnect() {
		if (_bt==null) return;
		try {
			_bt.removeConnectedEventListener(_NConnListener);
			_bt.Close();
			requester.disconnected();
		} catch (Exception e) {
		}
		
	}
    /**
     * Created with no Looper argument, so the handler binds to the looper of the thread that
     * constructs this monitor.
     */
    final Handler Newhandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	int hr=Integer.valueOf(msg.getData().getString("HeartRate"));
        	// Zero readings are dropped.
        	if (hr>0)
        			requester.updateHeartRate(hr);
            
        }
    };
    
    
	/**
	 * Use this class to start listening to data
	 */
	private class NewConnectedListener extends ConnectListenerImpl {
	private Handler _NewHandler;
	private final int HEART_RATE=0x100;
	private int HR_SPD_DIST_PACKET=0x26;
	private HRSpeedDistPacketInfo HRSpeedDistPacket = new HRSpeedDistPacketInfo();

	public NewConnectedListener(Handler handler,Handler _NewHandlerRef) 
	{
		super(handler,null);
		_NewHandler = _NewHandlerRef;
	}
		
	public void Connected(ConnectedEvent<BTClient> eventArgs) {
		ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
		_protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
			public void ReceivedPacket(ZephyrPacketEvent eventArgs) 
			{
				ZephyrPacketArgs msg = eventArgs.getPacket();
        	   	
        	   	// Only packets with message ID 0x26 are handled; all others are ignored.
        	   	if (HR_SPD_DIST_PACKET == msg.getMsgID())
        	   	{
        	   		byte [] DataArray = msg.getBytes();
        	   		
        	   		int HRate = HRSpeedDistPacket.GetHeartRate(DataArray);
        	   		// A negative value is treated as a signed byte, so -76 becomes 180.
        	   		if (HRate<0)
        	   			HRate+=0x100;
        	   		
        	   		
        	   		final Message text1 = _NewHandler.obtainMessage(HEART_RATE);
        	   		Bundle b1 = new Bundle();
        	   		b1.putString("HeartRate", String.valueOf(HRate));
        	   		text1.setData(b1);
        	   		_NewHandler.sendMessage(text1);
        	   		
        	   		
        	   	}
 			 
			}
		});
	}
}
}
