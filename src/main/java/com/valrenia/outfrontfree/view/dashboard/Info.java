/*
 * Shows the About layout and fills its version text view with the versionName the package manager
 * reports for the app's own package; back takes a View so a layout onClick can name it, and it
 * closes the screen.
 */
package com.valrenia.outfrontfree.view.dashboard;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

/**
 * The About screen, opened from Settings: the app's name and version.
 */
public class Info extends ActivityWithTransitions {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info);

        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.info_version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
    }

    public void back(View view) {
        finish();
    }
}
