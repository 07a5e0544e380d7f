/*
 * Stand-in for the Zephyr HxM Bluetooth SDK: told of each packet the protocol reads.
 */
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {
    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
