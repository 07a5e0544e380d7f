/*
 * Builds a ShapeDrawable drawn by a ColorsShape from a colour array and a stroke width.
 */
package com.valrenia.outfrontfree.view.component.smoothprogressbar;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

public final class SmoothProgressBarUtils
{
    private SmoothProgressBarUtils()
    {
    }

    public static Drawable generateDrawableWithColors(int[] colors, float strokeWidth) {
        // A null or empty colour array gives null instead of a drawable.
        if (colors == null || colors.length == 0) {
            return null;
        }
        return new ShapeDrawable(new ColorsShape(strokeWidth, colors));
    }
}
