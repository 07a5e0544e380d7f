/*
 * Stand-in for the Zephyr HxM Bluetooth SDK: one packet read from the strap.
 */
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {
    private final ZephyrPacketArgs packet;

    public ZephyrPacketEvent(ZephyrPacketArgs packet) {
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
