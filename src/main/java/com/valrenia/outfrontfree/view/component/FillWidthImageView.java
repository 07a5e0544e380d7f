/*
 * An ImageView that takes the full width offered by its parent and sets its height from the
 * drawable's aspect ratio.
 */
package com.valrenia.outfrontfree.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FillWidthImageView extends ImageView {

   public FillWidthImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   // Fills the available width and keeps the drawable's aspect ratio
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // Multiplying before dividing keeps integer precision: width 1080 with a 400x300 drawable
      // gives 1080*300/400 = 810.
      int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
      setMeasuredDimension(width, height);
   }
}
