package com.valrenia.outfrontfree.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.util.Util;

// A TextView that can draw a "pointer" - that is, a circle with something coming off it
public class NotificationsLabel extends TextView {
	boolean pointer = false;
	Paint background_paint;
	Paint text_paint;
	Path path;
    boolean resized = false;
    int text_height;

	public NotificationsLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.NotificationsLabel);
		pointer = ta.getBoolean(R.styleable.NotificationsLabel_pointer, false);
		
		background_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		background_paint.setStyle(Paint.Style.FILL);
		background_paint.setColor(context.getResources().getColor(R.color.notifications));
		
		text_paint = new Paint();
		text_paint.setTextSize(getTextSize());
		text_paint.setTypeface(getTypeface());
		text_paint.setColor(Color.WHITE);
		text_paint.setTextAlign(Paint.Align.CENTER);
		text_paint.setStyle(Paint.Style.FILL);
		
        // Must come after text_paint is created, since setText measures with it; "0" hides the
        // label.
        setText("0");
        
		path = new Path();
	}

    // draw the shape - a simple circle or a circle with a pointer
    @Override
    protected void onDraw(Canvas canvas) {
        // A count of "0" draws nothing.
        if ((""+getText()).equals("0"))
            return;

		// The first draw only sets the size and returns; drawing happens on the pass after the new
		// layout. The context must be an Activity.
		if (!resized) {
            // size the label: 36 dp wide with a pointer, 26 dp otherwise, and 26 dp high
			ViewGroup.LayoutParams params = getLayoutParams();
			int width = pointer ? Util.getScaledPixels(36, (Activity) getContext()) : Util.getScaledPixels(26, (Activity) getContext());
            int height = Util.getScaledPixels(26, (Activity) getContext());
            params.width = width; params.height = height;
			setLayoutParams(params);
			resized = true;
			return;
		}

        // draw the background shape (a circle), and the text
		int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The radius is half the height, so the circle touches top and bottom.
        int height_2 = canvas.getHeight() / 2;
        float density;

        if (pointer) {
            path.reset();
            path.moveTo(0f, height_2);
            density = ((Activity) getContext()).getResources().getDisplayMetrics().density;
            // The pointer is a triangle from the left middle to points about 7 dp left of the
            // circle centre, 2 dp inside top and bottom; the circle covers its base.
            path.lineTo(width - height_2 - 7f * density, 2f * density);
            path.lineTo(width - height_2 - (float) (density * 7.3), height - 2f * density);
            path.close();
            canvas.drawPath(path, background_paint);
            canvas.drawCircle(width - height_2, height_2, height_2, background_paint);
            // Text moves 4 dp right toward the circle: at 36 dp wide and 26 dp high the circle
            // centre is at 23 dp and the text at 22 dp.
            canvas.drawText("" + getText(), width/2 + Util.getScaledPixels(4, (Activity) getContext()), height_2 + text_height/2, text_paint);
        } else {
            canvas.drawCircle(width/2, height_2, height_2, background_paint);
            // Putting the baseline at the centre plus half the text height centres the digits
            // vertically.
            canvas.drawText("" + getText(), width/2, height_2 + text_height/2, text_paint);
        }
	}

    // when the text is set, make sure we can see it or not, and measure its height for vertical centring
    public void setText(String text){
        if (text.equals("0")) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        Rect rect = new Rect();
        text_paint.getTextBounds(text, 0, text.length(), rect);
        text_height = rect.height();
        super.setText(text);
    }

    // set the notifications count and redraw
    public void setNotificationsCount(int count) {
        setText("" + count);
        invalidate();
    }
}
