/*
 * Touch listener that runs its callback each time a touch on its view ends with ACTION_UP.
 */
package com.valrenia.outfrontfree.model.clickdetector;

import android.view.MotionEvent;
import android.view.View;

public class ClickDetector implements View.OnTouchListener {
    ClickDetectorCallback callback;

    public ClickDetector(ClickDetectorCallback callback) {
        this.callback = callback;
    }

    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();

        // Returning true for ACTION_DOWN and the other actions keeps the gesture's later events,
        // including the UP, coming to this listener.
        if (action == MotionEvent.ACTION_UP) {
            callback.action();
            return false;
        } else return true;

    }
}
