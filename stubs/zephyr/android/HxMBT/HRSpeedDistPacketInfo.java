/*
 * Stand-in for the Zephyr HxM Bluetooth SDK: reads fields of the heart rate, speed and distance
 * packet (message id 0x26), whose payload starts with firmware and hardware ids and versions
 * (two bytes each) and the battery charge, then the heart rate.
 */
package zephyr.android.HxMBT;

public class HRSpeedDistPacketInfo {
    private static final int HEART_RATE = 9;

    /** The heart rate byte, signed as it stands in the payload. */
    public int GetHeartRate(byte[] payload) {
        return payload[HEART_RATE];
    }
}
