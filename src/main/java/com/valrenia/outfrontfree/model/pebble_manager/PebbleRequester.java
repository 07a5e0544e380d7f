/*
 * Callback through which PebbleManager reports a Pebble button press.
 */
package com.valrenia.outfrontfree.model.pebble_manager;

public interface PebbleRequester {
    void pebbleButtonPressed();
}
