/*
 * Single-method callback that ClickDetector runs when a touch on its view ends.
 */
package com.valrenia.outfrontfree.model.clickdetector;

public interface ClickDetectorCallback {
    public void action();
}
