/*
 * Stand-in for the Zephyr HxM Bluetooth SDK: a connection listener, told when a BTClient starts.
 */
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl {
    protected final Handler handler;

    public ConnectListenerImpl(Handler handler, Object tag) {
        this.handler = handler;
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }
}
