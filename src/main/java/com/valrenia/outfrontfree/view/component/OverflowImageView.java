package com.valrenia.outfrontfree.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrenia.outfrontfree.util.Util;

// Shows a bitmap scaled to the view's width. For the BOTTOM position, the bottom part that fits the view's height is shown.
public class OverflowImageView extends ImageView {
    int width;
    int height;
    public static final int BOTTOM = 0, TOP = 1, LEFT = 2, RIGHT = 3;
    /**
     * Static, so all instances share one source and one cropped bitmap.
     */
    static Bitmap source_bitmap, scaled_and_cropped_bitmap;
    int position;

    public OverflowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // set the Bitmap and position
    public void setBitmap(Bitmap bitmap, int position) {
        // Only the first bitmap is kept; later calls are ignored until clearBitmap.
        if (source_bitmap != null) {
            return;
        }
        // DENSITY_NONE keeps drawing from rescaling the pixels by screen density.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        source_bitmap = bitmap;
        this.position = position;
    }

    // and we can clear the Bitmap and any cropped version
    public void clearBitmap() {
        setImageBitmap(null);

		if (scaled_and_cropped_bitmap != null) {
	    	// Only the cropped copy is recycled; the source bitmap is just released.
	    	scaled_and_cropped_bitmap.recycle();
	    }	
		source_bitmap = null;
		scaled_and_cropped_bitmap = null;

        System.gc();
    }

    // when a layout has taken place, scale the bitmap to our width and crop its bottom part to our height
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Scaled and cropped only once per bitmap and only for BOTTOM; other positions show no
    	// image.
    	if (scaled_and_cropped_bitmap == null && source_bitmap != null && position == BOTTOM) {
    		Bitmap scaled = Util.scaleBitmap(source_bitmap, width);
            scaled.setDensity(Bitmap.DENSITY_NONE);
    		// The crop starts at scaled height minus view height, keeping the bottom rows: scaled
    		// to 600 high in a 250-high view keeps rows 350 to 599.
    		scaled_and_cropped_bitmap = Util.cropBitmap(scaled, 0, scaled.getHeight() - height, width, height);
    		// The intermediate scaled bitmap is freed once the crop is made.
    		scaled.recycle();
            scaled_and_cropped_bitmap.setDensity(Bitmap.DENSITY_NONE);
    	}

        setImageBitmap(scaled_and_cropped_bitmap);

	    super.onLayout(changed, l, t, r, b);
	}

    // when we are measured, keep our width and height
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // The sizes come from the measure specs and must be stored before onLayout uses them.
	    width = View.MeasureSpec.getSize(widthMeasureSpec);
	    height = View.MeasureSpec.getSize(heightMeasureSpec);
	}
}
