/*
 * Mutable holder keeping a Canvas and a Bitmap together; the constructor stores both references as
 * given.
 */
package com.valrenia.outfrontfree.view.component.magictextfield;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Pair {

    public Canvas first;
    public Bitmap second;

    public Pair(Canvas canvas, Bitmap bitmap) {
        this.first = canvas;
        this.second = bitmap;
    }

}
