/*
 * Listener that receives the button string from PebbleButtonPressReceiver.
 */
package com.valrenia.outfrontfree.receivers.pebble;

public interface PebbleButtonPressReceiverActivity {

    void pebbleButtonPressed(String json);
}
