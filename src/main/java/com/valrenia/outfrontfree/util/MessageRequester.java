package com.valrenia.outfrontfree.util;

/**
 * A MessageRequester implementor will need to implement the confirmed method
 * to be notified when the user taps the OK button on presented dialogs.
 */
public interface MessageRequester {

    /**
     * Called only for OK, since these dialogs offer no cancel.
     */
    void confirmed();
}
