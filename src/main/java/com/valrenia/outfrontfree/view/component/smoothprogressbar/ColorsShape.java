/*
 * Paints a row of equal-width colour bands across the shape's bounds, each strokeWidth tall and
 * vertically centred; the caller's Paint is reused, so its colour and stroke width keep the last
 * band's values after drawing.
 */
package com.valrenia.outfrontfree.view.component.smoothprogressbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * Draws the colours as equal horizontal segments, one stroke high, centred vertically.
 */
public class ColorsShape extends Shape
{
    private final float strokeWidth;
    private final int[] colors;

    public ColorsShape(float strokeWidth, int[] colors)
    {
        this.strokeWidth = strokeWidth;
        this.colors = colors;
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        // With a width of 300 and three colours each band is 100 wide, starting at 0, 100 and 200.
        float segment = getWidth() / colors.length;
        float top = (getHeight() - strokeWidth) / 2;
        paint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < colors.length; i++)
        {
            paint.setColor(colors[i]);
            canvas.drawRect(i * segment, top, (i + 1) * segment, top + strokeWidth, paint);
        }
    }
}
