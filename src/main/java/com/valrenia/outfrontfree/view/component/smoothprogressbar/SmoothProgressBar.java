/*
 * An indeterminate horizontal progress bar: the platform's horizontal bar style is passed as the
 * default style attribute, so attributes set in a layout still override it.
 */
package com.valrenia.outfrontfree.view.component.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The thin indeterminate bar shown along the top of a screen while a page loads (declared in the
 * layouts, shown and hidden by the screens).
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
