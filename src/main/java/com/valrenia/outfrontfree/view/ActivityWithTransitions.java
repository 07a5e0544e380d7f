/*
 * Base activity that adds slide animations to starting and finishing activities on API 35 and
 * above, and applies the saved language to the activity's context before it attaches.
 */
package com.valrenia.outfrontfree.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.util.LocaleHelper;

// changes the transition animations if we are running on API 35 (android 15) or higher
public class ActivityWithTransitions extends Activity {
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starts the activity through the overload that takes an options bundle, passing null so
        // no extra activity options are supplied.
        super.startActivityForResult(intent, requestCode, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Runs right after the start call so the forward slide replaces the default animation
            // for this transition.
            overridePendingTransition(R.anim.slide_forwards_in_right, R.anim.slide_forwards_out_left);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            overridePendingTransition(R.anim.slide_forwards_in_right, R.anim.slide_forwards_out_left);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Same order as the start methods: after finish() the backward slide becomes the exit
            // animation.
            overridePendingTransition(R.anim.slide_backwards_in_left, R.anim.slide_backwards_out_right);
        }
    }

    // apply the saved language
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping the context here makes every
        // resource lookup in the activity use the saved language.
        super.attachBaseContext(LocaleHelper.updateLocale(newBase, LocaleHelper.getSavedLanguage(newBase)));
    }
}
