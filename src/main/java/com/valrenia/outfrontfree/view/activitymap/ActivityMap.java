/*
 * Shows a web map in a WebView, built from the "__type" and "__member" intent extras and the
 * member id stored in shared preferences. The WebViewClient turns custom-scheme links into app
 * screens (upgrade, login, Explore) and serves three site assets from bundled files. Plain web
 * links load in place only after a page from the site has finished loading. Any load error swaps
 * the WebView for the error layout, and refresh reloads the same start_url that onCreate built. A
 * result from the login or upgrade screen closes this activity.
 */
package com.valrenia.outfrontfree.view.activitymap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.smoothprogressbar.SmoothProgressBar;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.io.IOException;
import java.util.Locale;

public class ActivityMap extends ActivityWithTransitions {
    /**
     * Request codes that onActivityResult uses to tell the login and upgrade results apart.
     */
    private final int LOGIN_RESULT_CODE = 999;
    private final int UPGRADE_RESULT_CODE = 998;
    /**
     * Values of the "__type" extra that pick which map path start_url gets.
     */
    public static int EVERYONE_TYPE = 1;
    public static int FOLLOWING_TYPE = 2;
    public static int PROFILE_TYPE = 3;
    int type;
    int target_member_id;
    /**
     * Built once in onCreate and reused by refresh to reload the same map.
     */
    String start_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

        // With no extra the everyone map is shown; "__member" is only read for the profile map.
        int map_type = getIntent().getIntExtra("__type", EVERYONE_TYPE);
        String target_member = getIntent().getStringExtra("__member");

        TextView title = findViewById(R.id.title);
        title.setText(getResources().getString(R.string.activity_map));

        final WebView web_view = findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setGeolocationEnabled(true);
        web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web_view.getSettings().setDomStorageEnabled(true);
        web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web_view.setBackgroundColor(Color.TRANSPARENT);

        // Remote WebView debugging is on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        web_view.setWebViewClient(new WebViewClient() {
            // Turns true once a page from the site finishes loading, and is not reset afterwards;
            // it gates plain web links below.
            boolean mmt_page_finished_load = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                SmoothProgressBar spb = findViewById(R.id.progress);
                spb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only pages under the site prefix count, so the empty page from showError does
                // not set the flag.
                if (url.startsWith("https://www.routeapp.example")) {
                    mmt_page_finished_load = true;
                }
                SmoothProgressBar spb = findViewById(R.id.progress);
                spb.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showError();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // show upgrade page, finishing when it returns...
                if (url.equals("mmtpage://upgrade")) {
                    Intent upgrade = new Intent(ActivityMap.this, Upgrade.class);
                    startActivityForResult(upgrade, UPGRADE_RESULT_CODE);
                    return true;
                }

                // show login / logout dialog...
                if (url.equals("mmtpage://login")) {
                    LoginLogout.login(ActivityMap.this, LOGIN_RESULT_CODE, false);
                    return true;
                }

                // show user...
                if (url.startsWith("mmtuser://")) {
                    String[] bits = url.split("/");
                    String user_name = bits[2];
                    int resource_id = Integer.parseInt(bits[3]);

                    Column following_column = new Column("user", user_name, resource_id, "");
                    Intent user = new Intent(ActivityMap.this, Explore.class);
                    user.putExtra("__local", false);
                    user.putExtra("__column", following_column);
                    startActivity(user);

                    // block
                    return true;
                }

                // show activity...
                if (url.startsWith("mmtactivity://")) {
                    String[] bits = url.split("/");
                    final Column column = new Column("single_activity", bits[2]);

                    Intent activity = new Intent(ActivityMap.this, Explore.class);
                    activity.putExtra("__local", false);
                    activity.putExtra("__column", column);
                    startActivity(activity);

                    // block
                    return true;
                }

                // web links before the map page has loaded show the error view
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // A web link followed before the map page has loaded shows the error view
                    // instead of navigating.
                    if (!mmt_page_finished_load) {
                        showError();
                        return true;
                    }

                    // or... load url!
                    view.loadUrl(url);
                    return true;
                }

                // other schemes are not loaded in the map view
                return true;
            }

            // serve some of the site's assets from the app's bundled copies
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Matches are on the exact URL, so a query string or a different path goes to the
                // network.
                String filename = null;

                if (url.equals("https://www.routeapp.example/styles/less")) {
                    filename = "mmt.css";
                }
                if (url.equals("https://www.routeapp.example/assets/js3/jquery-1.11.1.min.js")) {
                    filename = "jquery-1.11.1.min.js";
                }
                if (url.equals("https://www.routeapp.example/assets/js3/lib/bootstrap.min.js")) {
                    filename = "bootstrap.min.js";
                }

                if (filename != null) {
                    String mime_type = "";
                    // The MIME type follows the extension: "mmt.css" gives text/css, the two .js
                    // files give text/javascript.
                    if (filename.endsWith("css")) {
                        mime_type = "text/css";
                    }
                    if (filename.endsWith("js")) {
                        mime_type = "text/javascript";
                    }

                    try {
                        // Returning null when the asset cannot be opened lets the WebView fetch
                        // the resource normally.
                        return new WebResourceResponse(mime_type, "UTF-8", getAssets().open(filename));
                    } catch (IOException ignored) {
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        web_view.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to the map's https origin; false for retain means the
                // decision is not remembered and the prompt comes back next time.
                callback.invoke(origin, isMapOrigin(origin), false);
            }
        });

        // Reads the same file as the default shared preferences; member_id is -1 when no member is
        // stored.
        SharedPreferences saved_data = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        int member_id = saved_data.getInt("member_id", -1);

        // The path carries the default locale's language, e.g. ".../last_location_map/en/".
        start_url = "https://www.routeapp.example/ip/last_location_map/" + Locale.getDefault().getLanguage() + "/";
        if (map_type == EVERYONE_TYPE) {
            start_url += "everyone";
        } else if (map_type == FOLLOWING_TYPE) {
            String hashed_mid = Util.getHashedMID(member_id);
            // For member 42 this gives ".../following/42/_/" followed by the hash from
            // Util.getHashedMID.
            start_url = start_url + "following/" + member_id + "/_/" + hashed_mid;
        } else if (map_type == PROFILE_TYPE) {
            start_url += "profile/" + target_member;
            // The viewer's id is appended only when one is stored, e.g. ".../profile/alice/42",
            // otherwise just ".../profile/alice".
            if (member_id != -1) {
                start_url += "/" + member_id;
            }
        }

        // Connectivity is checked only here; later load failures reach showError through
        // onReceivedError.
        if (isNetworkAvailable()) {
            web_view.loadUrl(start_url);
        } else {
            showError();
        }
    }

    public void showError() {
        WebView web_view = findViewById(R.id.web_view);
        web_view.setVisibility(View.GONE);
        // Loading an empty page drops the map content while the error layout is shown.
        web_view.loadData("", "text/html", "utf-8");

        LinearLayout error_dialog = findViewById(R.id.error);
        error_dialog.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showError and reloads start_url without checking connectivity first.
     */
    public void refresh(View view) {
        LinearLayout error_dialog = findViewById(R.id.error);
        error_dialog.setVisibility(View.GONE);

        WebView web_view = findViewById(R.id.web_view);
        web_view.setVisibility(View.VISIBLE);
        web_view.loadUrl(start_url);
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        WebView web_view = findViewById(R.id.web_view);
        // Clears the WebView cache, disk files included, each time the activity stops.
        web_view.clearCache(true);
    }

    private static boolean isMapOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri uri = Uri.parse(origin);
        return "https".equals(uri.getScheme()) && "www.routeapp.example".equals(uri.getHost());
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login closes the map only when it succeeds, while the upgrade screen closes it whatever
        // its result.
        if (requestCode == LOGIN_RESULT_CODE && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == UPGRADE_RESULT_CODE) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means no search is started from this screen.
        return false;
    }
}
