/*
 * Stand-in for the Zephyr HxM Bluetooth SDK: reads the frames of a connection into packets
 * (STX 0x02, message id, payload length, payload, CRC, ETX 0x03) and passes each on.
 */
package zephyr.android.HxMBT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZephyrProtocol {
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private final List<ZephyrPacketListener> listeners = new ArrayList<>();

    public ZephyrProtocol(BTComms comms) {
        comms.attach(this);
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
    }

    void parse(byte[] frame) {
        if (frame.length < 5 || frame[0] != STX) return;
        int length = frame[2] & 0xff;
        if (frame.length < length + 5 || frame[length + 4] != ETX) return;
        ZephyrPacketArgs args = new ZephyrPacketArgs(frame[1] & 0xff, Arrays.copyOfRange(frame, 3, 3 + length));
        for (ZephyrPacketListener l : new ArrayList<>(listeners)) {
            l.ReceivedPacket(new ZephyrPacketEvent(args));
        }
    }
}
