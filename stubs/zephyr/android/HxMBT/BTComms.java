/*
 * Stand-in for the Zephyr HxM Bluetooth SDK: the connection's data channel. Packets the strap
 * sends are handed to receive() as raw frames.
 */
package zephyr.android.HxMBT;

import java.util.ArrayList;
import java.util.List;

public class BTComms {
    private final List<ZephyrProtocol> protocols = new ArrayList<>();
    private boolean open = true;

    void attach(ZephyrProtocol protocol) {
        protocols.add(protocol);
    }

    void close() {
        open = false;
        protocols.clear();
    }

    /** A frame as the strap sends it: STX, message id, length, payload, CRC, ETX. */
    public void receive(byte[] frame) {
        if (!open) return;
        for (ZephyrProtocol p : new ArrayList<>(protocols)) {
            p.parse(frame);
        }
    }
}
