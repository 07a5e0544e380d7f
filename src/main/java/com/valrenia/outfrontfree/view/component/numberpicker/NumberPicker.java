/*
 * Builds a horizontal row of a minus button, a decimal text field and a plus button, with the
 * field's text as the source of truth for the value. Each button reads the value through
 * getCurrent, which parses the field, then writes the stepped value back through changeCurrent,
 * which sets both the field and the cached float. The cached value, starting at 70, only matters
 * when the field holds text that does not parse, such as an empty string.
 */
package com.valrenia.outfrontfree.view.component.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A "-" button, an editable number and a "+" button. The buttons step by a half, never below 0;
 * a typed value is taken as it is.
 */
public class NumberPicker extends LinearLayout {

    private static final float STEP = 0.5f;

    private final EditText text;
    /**
     * Fallback for getCurrent; changeCurrent and every successful parse update it.
     */
    private float current = 70;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The clamp is applied here only: minus at 0.3 gives 0 rather than -0.2.
                changeCurrent(Math.max(0, getCurrent() - STEP));
            }
        });

        text = new EditText(context);
        text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        text.setGravity(Gravity.CENTER);
        text.setEms(4);

        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCurrent(getCurrent() + STEP);
            }
        });

        addView(minus);
        addView(text);
        addView(plus);
        // Fills the field, so it shows 70 before any input.
        changeCurrent(current);
    }

    /**
     * The shown value; text that is not a number leaves the last value set.
     */
    public float getCurrent() {
        try {
            // Reading also updates the cache, so later text that does not parse falls back to the
            // last good value.
            current = Float.parseFloat(text.getText().toString().trim());
        } catch (NumberFormatException e) {
            // keeps the last value
        }
        return current;
    }

    public void changeCurrent(float value) {
        current = value;
        // Whole numbers are shown without ".0", e.g. 70 and 70.5.
        text.setText(value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value));
    }
}
