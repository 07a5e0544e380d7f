/*
 * Hosts one web page inside an activity and acts as the native side of that page's custom links.
 * onCreate works out the start URL, either from a deep-link URI or from intent extras. Deep links
 * cover device-service connection pages and event pages, both built from the stored member_id. It
 * then sets up the WebView, its WebViewClient and WebChromeClient, and loads the page if a network
 * is up. The WebViewClient catches every navigation away from the current page and dispatches on
 * the scheme: some links open other screens, some queue follow or like calls on the bound
 * background service, and some download or fetch data on a worker thread and hand results to the
 * page or a share sheet. The service is bound in onStart and released in onStop; share requests
 * finish in activityLoaded, and chooser, login, upgrade and review results return through
 * onActivityResult.
 */
package com.valrenia.outfrontfree.view.remotepage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.loader.ActivityLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.remote.RemoteActivityLoader;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.photo_manager.PhotoManagingActivity;
import com.valrenia.outfrontfree.model.sharer.Sharer;
import com.valrenia.outfrontfree.model.twitter.Tweet;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.component.smoothprogressbar.SmoothProgressBar;
import com.valrenia.outfrontfree.view.dashboard.Help;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.explore.Likers;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements APIRequester so broadcasts from the background service can be matched by
 * getAPIRequestId. It is OnCancelListener for the download progress dialog, and
 * ActivityLoadRequester so RemoteActivityLoader can hand back the activity being shared.
 */
public class RemotePage extends PhotoManagingActivity implements APIRequester,
        DialogInterface.OnCancelListener, ActivityLoadRequester
{
    /**
     * Pending multi-file callback from onShowFileChooser. It is answered and cleared in
     * onActivityResult under REQUEST_SELECT_FILE, or answered with null when a newer chooser
     * replaces it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Pending single-Uri callback set by the openFileChooser overloads and answered under
     * FILECHOOSER_RESULTCODE.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * These request codes must stay distinct from each other and from the 123 used by the download
     * share intent, because onActivityResult tells results apart only by this number.
     */
    private final static int FILECHOOSER_RESULTCODE=9999;
    public static final int REQUEST_SELECT_FILE = 100;

    private final int LOGIN_RESULT_CODE = 999;
    private final int UPGRADE_RESULT_CODE = 998;
    private final int REVIEW_REQUEST_CODE = 997;
    /**
     * Start URL of the page. shouldOverrideUrlLoading compares every navigation against it, and
     * refresh reloads it.
     */
    String path;
    /**
     * Anchor passed on to Help; when it is absent the help button is hidden.
     */
    String help_anchor;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;
    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Set as soon as bindService is called, not when the connection arrives, so unbind knows
     * whether unbindService is needed.
     */
    private boolean outfrontBackgroundServiceBound = false;
    ProgressDialog download_dialog;
    /**
     * Most recent file written by the download handler; only back() deletes it.
     */
    File file;
    /**
     * Set by onCancel from the download dialog. The worker thread reads it only after the download
     * completes, to decide whether to open the share sheet.
     */
    boolean cancelled;
    /**
     * Shared between URL handlers and later callbacks: the photo-upload and share handlers store
     * the track here so onRequestPermissionsResult and loadActivity can use it afterwards.
     */
    int track_id;
    /**
     * Upload allowance given to launchGallery, kept so the permission callback can relaunch with
     * the same value.
     */
    int limit;

    /**
     * Target of the header's remote button, opened by showRemotePage together with the matching
     * help anchor, title resource and icon resource.
     */
    String remote_path;
    String remote_help_anchor;
    int remote_title_id;
    int remote_icon_id;

    boolean screen_setup = false;

    /**
     * Runs once per instance: resolves path and title, configures the web view and both clients,
     * then loads the start URL or shows the error layout.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remote_page);

        // The title falls back to this string unless a title resource id is passed; the extras
        // branch can set either one.
        String title_str = "";
        int passed_title_id = -1;

        // A data URI means the page was opened by a deep link; otherwise it was started inside the
        // app with extras.
        if (getIntent().getData() != null)
        {
            Log.v("OutFront", "!null");
            String data = getIntent().getData().toString();

            // The five prefix branches build one URL shape: base path, language, member_id, then
            // the hashed member token. For example, language en and member 42 give a path ending
            // en/42 followed by the token. None of these prefixes begins another, so their order
            // does not matter.
            if (data.startsWith("mmtfitbit"))
            {
                // Reads the app's default preferences file, the package name plus _preferences.
                // member_id is -1 when none is stored and goes into the URL unchanged.
                SharedPreferences local_prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                int member_id = local_prefs.getInt("member_id", -1);
                String token = Util.getHashedMID(member_id);

                path = "https://www.valrenia.com/iP/fitbit/"
                        + Locale.getDefault().getLanguage() + "/"
                        + member_id + "/" + token;

                title_str = getResources().getString(R.string.fitbit);
            }
            else if (data.startsWith("mmtgarmin"))
            {
                SharedPreferences local_prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                int member_id = local_prefs.getInt("member_id", -1);
                String token = Util.getHashedMID(member_id);

                path = "https://www.valrenia.com/iP/garmin_connect/"
                        + Locale.getDefault().getLanguage() + "/"
                        + member_id + "/" + token;

                title_str = getResources().getString(R.string.garmin_connect);
            }
            else if (data.startsWith("mmtcoros"))
            {
                SharedPreferences local_prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                int member_id = local_prefs.getInt("member_id", -1);
                String token = Util.getHashedMID(member_id);

                path = "https://www.valrenia.com/iP/coros/"
                        + Locale.getDefault().getLanguage() + "/"
                        + member_id + "/" + token;

                title_str = getResources().getString(R.string.coros);
            }
            else if (data.startsWith("mmthammerhead"))
            {
                SharedPreferences local_prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                int member_id = local_prefs.getInt("member_id", -1);
                String token = Util.getHashedMID(member_id);

                path = "https://www.valrenia.com/iP/hammerhead/"
                        + Locale.getDefault().getLanguage() + "/"
                        + member_id + "/" + token;

                title_str = getResources().getString(R.string.hammerhead);
            }
            else if (data.startsWith("mmtpolar"))
            {
                SharedPreferences local_prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                int member_id = local_prefs.getInt("member_id", -1);
                String token = Util.getHashedMID(member_id);

                path = "https://www.valrenia.com/iP/polar/"
                        + Locale.getDefault().getLanguage() + "/"
                        + member_id + "/" + token;

                title_str = getResources().getString(R.string.polar);
            }
            else if (data.startsWith("mmtremotepage"))
            {
                path = "https://www.valrenia.com/" + data.replace("mmtremotepage://", "");
            }
            else {
                // event links carry the event id after the scheme
                String[] split_path = data.split("/");
                int event_id = Integer.parseInt(split_path[2]);
                SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                String units = prefs.getString("Units", Util.getDefaultDistanceUnit());
                units = units.replaceAll("_", " ");
                // The stored unit name is turned into display form, so a stored foo_bar becomes
                // Foo bar before it is put into the path.
                units = units.substring(0, 1).toUpperCase() + units.substring(1);

                int member_id = prefs.getInt("member_id", -1);
                // Unlike the device-service branches, no hashed token is added; the URL ends with
                // the unit name and the event id.
                path = "https://www.valrenia.com/iP/event/"
                        + Locale.getDefault().getLanguage() + "/"
                        + member_id + "/" + units + "/" + event_id;
                title_str = "Event";
            }
        }
        else
        {

            // Clears any notification tied to this intent before the page is shown.
            OutFrontApp myApp = (OutFrontApp)getApplication();
            myApp.cancelNotification(getIntent());

            // The extra is required in this branch, since replaceAll on a missing value throws.
            // Spaces are encoded, so a b becomes a%20b.
            path = getIntent().getStringExtra("__passed_path");
            path = path.replaceAll(" ", "%20");
            // When this is not -1 it takes precedence over the __title string when the title is
            // set below.
            passed_title_id = getIntent().getIntExtra("__passed_title_id", -1);
            title_str = getIntent().getStringExtra("__title");

            help_anchor = getIntent().getStringExtra("__passed_help_anchor");

            remote_path = getIntent().getStringExtra("__passed_remote_path");
            remote_help_anchor = getIntent().getStringExtra("__passed_remote_help_anchor");
            remote_title_id = getIntent().getIntExtra("__passed_remote_title", -1);
            remote_icon_id = getIntent().getIntExtra("__passed_remote_icon", -1);

            if (help_anchor == null) {
                ImageView help_button = (ImageView) findViewById(R.id.help_button);
                help_button.setVisibility(View.GONE);
            }

            // The remote button shows only when a remote path was passed, and then
            // __passed_remote_icon must name a drawable resource.
            ImageView remote_button = (ImageView) findViewById(R.id.remote_button);

            if (remote_path == null) { remote_button.setVisibility(View.GONE); }
            else
            {
                remote_button.setBackground(getDrawable(remote_icon_id));
            }
        }

        Log.v("OutFront", "title_str = " + title_str);
        Log.v("OutFront", "passed id = " + passed_title_id);

        TextView title = (TextView)findViewById(R.id.title);
        if (passed_title_id != -1)
        {
            title.setText(getResources().getString(passed_title_id));
        }
        else
        {
            title.setText(title_str);
        }

        final WebView web_view = (WebView)findViewById(R.id.web_view);

        web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings ws = web_view.getSettings();
        // JavaScript must be on for the page to reach CommandListener and to run the javascript:
        // calls the handlers load back into it.
        ws.setJavaScriptEnabled(true);

        ws.setGeolocationEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        web_view.setBackgroundColor(Color.TRANSPARENT);

        // Exposes commandApp to page scripts as app_interface.commandApp(json). WebView calls such
        // methods on its own background thread, not the UI thread.
        web_view.addJavascriptInterface(new CommandListener(), "app_interface");

        web_view.setWebViewClient(new WebViewClient()
        {
            // Becomes true once any page on one of the three first-party hosts finishes loading,
            // and is never reset. Until then, external http, https and mailto links show the error
            // layout instead of opening.
            boolean mmt_page_finished_load = false;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // The progress bar appears on every page start and is hidden again in
                // onPageFinished.
                SmoothProgressBar progress_bar = (SmoothProgressBar)findViewById(R.id.progress);
                progress_bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Each host is accepted under both http and https, matched by prefix.
                if (url.startsWith("http://www.valrenia.com") || url.startsWith("https://www.valrenia.com")
                        || url.startsWith("http://clubs.valrenia.com") || url.startsWith("https://clubs.valrenia.com")
                        || url.startsWith("http://routes.valrenia.com") || url.startsWith("https://routes.valrenia.com"))
                {
                    mmt_page_finished_load = true;
                }

                SmoothProgressBar progress_bar = (SmoothProgressBar)findViewById(R.id.progress);
                progress_bar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Any reported load error swaps the web view for the error layout; refresh undoes
                // this.
                showError();
            }

            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                // Navigating to the exact start URL restarts the activity with the same intent
                // instead of loading in place, which gives a fresh page and fresh client state.
                if (url.equals(path))
                {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                    return true;
                }

                // the same page under the other scheme is loaded in place
                String alternative_path = path.replace("https", "http");
                String secure_path = path.replace("http", "https");

                // Every other URL is consumed. The ladder below handles custom schemes, and the
                // method returns true at the end whether or not a branch matched, so nothing else
                // loads in this WebView.
                if (!url.equals(alternative_path) && !url.equals(secure_path))
                {
                    // Upgrade and login are started for a result. onActivityResult closes this
                    // page after upgrade for any result, and after login only on RESULT_OK.
                    if (url.equals("mmtpage://upgrade"))
                    {
                        Intent intent = new Intent(RemotePage.this, Upgrade.class);
                        startActivityForResult(intent, UPGRADE_RESULT_CODE);
                        return true;
                    }
                    else if (url.equals("mmtpage://login"))
                    {
                        LoginLogout.login(RemotePage.this, LOGIN_RESULT_CODE, false);
                        return true;
                    }
                    else if (url.startsWith("mmtremotepage://"))
                    {
                        String title = url.split("/")[3];
                        title = title.replaceAll("_", " ");
                        title = title.replaceAll("-", " ");
                        title = title.substring(0, 1).toUpperCase() + title.substring(1);

                        // This local shadows the path field, so the current page's start URL is
                        // unchanged; the link opens in a new RemotePage.
                        String path = "https://www.valrenia.com/" + url.replace("mmtremotepage://", "");

                        Intent intent = new Intent(RemotePage.this, RemotePage.class);
                        intent.putExtra("__title", title);
                        intent.putExtra("__passed_path", path);
                        startActivity(intent);
                        return true;
                    }
                    else if (url.startsWith("mmtfollow://"))
                    {
                        String[] slash_split = url.split("/");
                        int friend_id = Integer.parseInt(slash_split[2]);

                        List<String> keys = new ArrayList<String>();
                        keys.add("member_id");
                        List<String> values = new ArrayList<String>();
                        values.add("" + friend_id);

                        try {
                            // Queued on the background service under this page's request id;
                            // results come back through the registered receiver to the empty
                            // callReturned and callFailed. The service field is null until
                            // onServiceConnected has run.
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.valrenia.com/api2/startFollowing"), keys, values, 3);
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    else if (url.startsWith("mmtunfollow://"))
                    {
                        String[] slash_split = url.split("/");
                        int friend_id = Integer.parseInt(slash_split[2]);

                        List<String> keys = new ArrayList<String>();
                        keys.add("member_id");
                        List<String> values = new ArrayList<String>();
                        values.add("" + friend_id);

                        try {
                            // Uses the same request type as the follow call; onCancel removes
                            // queued requests of this type.
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.valrenia.com/api2/stopFollowing"), keys, values, 3);
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    else if (url.startsWith("mmtlike://"))
                    {
                        String[] slash_split = url.split("/");
                        int activity_id = Integer.parseInt(slash_split[2]);

                        List<String> keys = new ArrayList<String>();
                        keys.add("activity_id");
                        List<String> values = new ArrayList<String>();
                        values.add("" + activity_id);

                        try {
                            // Like requests use a different request type from follow and unfollow,
                            // so onCancel leaves them queued.
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.valrenia.com/api2/likeActivity"), keys, values, 2);
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    else if (url.startsWith("mmtactivitylikers://"))
                    {
                        String[] slash_split = url.split("/");
                        int activity_id = Integer.parseInt(slash_split[2]);

                        // Only the numeric activity id is passed on, as __activity_id.
                        Intent intent = new Intent(RemotePage.this, Likers.class);
                        intent.putExtra("__activity_id", activity_id);
                        startActivity(intent);
                        return true;
                    }
                    else if (url.startsWith("mmtuser://"))
                    {
                        String[] slash_split = url.split("/");
                        String name = slash_split[2];
                        int id = Integer.parseInt(slash_split[3]);
                        Column column = new Column("user", name, id, "");
                        Intent intent = new Intent(RemotePage.this, Explore.class);
                        intent.putExtra("__local", false);
                        intent.putExtra("__column", column);
                        startActivity(intent);
                        return true;
                    }
                    else if (url.startsWith("mmtactivity://"))
                    {
                        // The activity is addressed by a string code here, so no number is parsed.
                        String[] slash_split = url.split("/");
                        String code = slash_split[2];

                        Column column = new Column("single_activity", code);
                        Intent intent = new Intent(RemotePage.this, Explore.class);
                        intent.putExtra("__local", false);
                        intent.putExtra("__column", column);
                        startActivity(intent);
                        return true;
                    }
                    else if (url.startsWith("mmtdownloadmoments"))
                    {
                        // cancelled is reset before each download so that an earlier cancel does
                        // not suppress this download's share sheet.
                        cancelled = false;
                        // The dialog can be cancelled, and its cancel goes to onCancel on this
                        // activity.
                        download_dialog = new ProgressDialog(RemotePage.this);
                        download_dialog.setMessage("Downloading");
                        download_dialog.setIndeterminate(true);
                        download_dialog.setCancelable(true);
                        download_dialog.setOnCancelListener(RemotePage.this);

                        download_dialog.show();

                        // The network and file work runs on AsyncTask's shared serial executor,
                        // off the UI thread. A second download waits behind this one.
                        AsyncTask.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    String[] slash_split = url.split("/");

                                    // Segment 2 carries the URL-encoded site path. For example,
                                    // %2Fmedia%2Fclip.mp4 decodes to /media/clip.mp4, which is
                                    // fetched from the site and saved as clip.mp4.
                                    String short_path = URLDecoder.decode(slash_split[2], "UTF-8");

                                    URL media_url = new URL("https://www.valrenia.com" + short_path);

                                    String fileName = short_path.substring(short_path.lastIndexOf('/') + 1);

                                    // This first connection only supplies the content type used by
                                    // the share intent; the bytes come from a second request
                                    // through openStream.
                                    URLConnection connection = media_url.openConnection();
                                    connection.connect();
                                    String mimeType = connection.getContentType();

                                    // Files go to internal storage, which the FileProvider exposes
                                    // below. A file with the same name is overwritten, since the
                                    // output stream is opened without append.
                                    String path = getApplicationContext().getFilesDir().getPath();
                                    File f = new File(path);
                                    if (!f.exists()) { f.mkdirs(); }

                                    file = new File(path + "/" + fileName);

                                    if (!file.exists()) { file.createNewFile(); }

                                    // download the file
                                    InputStream input = new BufferedInputStream(media_url.openStream(), 8192);
                                    OutputStream output = new FileOutputStream(file, false);

                                    // Copies in 1024-byte chunks until read returns -1 at the end
                                    // of the stream.
                                    byte data[] = new byte[1024];
                                    int count;
                                    while ((count = input.read(data)) != -1) {
                                        output.write(data, 0, count);
                                    }

                                    // The streams are closed only on success; an exception skips
                                    // these lines and goes straight to the error dialog.
                                    output.flush();
                                    output.close();
                                    input.close();

                                    // Dialog changes must happen on the main looper, so the
                                    // dismiss is posted there rather than called from the worker.
                                    new Handler(getMainLooper()).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            download_dialog.dismiss();
                                        }
                                    });

                                    // A cancel during the download still lets the file be written;
                                    // it only stops the share sheet from opening.
                                    if (!cancelled)
                                    {
                                        Intent share_intent = new Intent(Intent.ACTION_SEND);
                                        share_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                        share_intent.setType(mimeType);

                                        // The file is shared as a content URI under the authority
                                        // package name plus .fileprovider, which must match the
                                        // app's declared provider. Request code 123 has no case
                                        // here and goes to the superclass.
                                        Uri contentUri = FileProvider.getUriForFile(RemotePage.this, getPackageName() + ".fileprovider", file);
                                        share_intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                        startActivityForResult(share_intent, 123);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    new Handler(getMainLooper()).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            WebView web_view = (WebView)findViewById(R.id.web_view);
                                            // Tells the page script to reset its popup before the
                                            // network-error dialog appears.
                                            web_view.loadUrl("javascript:resetMoviePopup()", null);

                                            final Dialog confirm_dialog = new Dialog(RemotePage.this);
                                            confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            LayoutInflater inflater = LayoutInflater.from(RemotePage.this);
                                            View dialog_layout = inflater.inflate(R.layout.message_dialog, null);

                                            confirm_dialog.setContentView(dialog_layout);

                                            Rect screen_bounds = new Rect();
                                            Window window = RemotePage.this.getWindow();
                                            window.getDecorView().getWindowVisibleDisplayFrame(screen_bounds);

                                            // The dialog is 80 percent as wide as the visible
                                            // frame, so a frame 1080 pixels wide gives 864.
                                            int dialog_width = (int)(screen_bounds.width() * 0.8f);
                                            dialog_layout.setMinimumWidth(dialog_width);

                                            TextView message = (TextView)dialog_layout.findViewById(R.id.message);
                                            message.setText("A network error has occured. Please check that internet services are available and try again.");

                                            Button ok = (Button)dialog_layout.findViewById(R.id.ok);
                                            ok.setOnClickListener(new View.OnClickListener()
                                            {
                                                public void onClick(View v)
                                                {
                                                    confirm_dialog.dismiss();
                                                }
                                            });

                                            confirm_dialog.show();
                                        }
                                    });
                                }
                            }
                        });

                        return true;
                    }
                    else if (url.startsWith("mmtuploadphoto"))
                    {
                        String[] slash_split = url.split("/");
                        track_id = Integer.parseInt(slash_split[2]);
                        int photo_count = Integer.parseInt(slash_split[3]);

                        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                        boolean has_plus = prefs.getBoolean("com.valrenia.outfrontfree.plus", false);

                        // Free users get 10 minus the photos already on the track, so 3 existing
                        // photos allow 7 more. With the plus flag set the limit is 10 whatever
                        // photo_count is.
                        limit = 10 - photo_count;
                        if (has_plus) { limit = 10; }

                        // Without storage permission, the permission is requested instead;
                        // onRequestPermissionsResult then opens the gallery with the same values.
                        if (Util.hasStoragePermission(RemotePage.this))
                        {
                            launchGallery(track_id, true, limit);
                        }
                        else
                        {
                            Util.requestStoragePermissions(RemotePage.this);
                        }

                        return true;
                    }
                    else if (url.startsWith("mmtajax"))
                    {
                        // Fetches a site path on a worker thread and passes the response body back
                        // into the page.
                        AsyncTask.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    String slash_split[] = url.split("/");

                                    // Same encoding as the download links: segment 2 is a
                                    // URL-encoded site path.
                                    String short_path = URLDecoder.decode(slash_split[2], "UTF-8");
                                    URL ajax_url = new URL("https://www.valrenia.com" + short_path);

                                    {
                                        BufferedReader in = new BufferedReader(new InputStreamReader(ajax_url.openStream()));

                                        StringBuilder sb = new StringBuilder();
                                        String line;
                                        while ((line = in.readLine()) != null) {
                                            // Each line gets its newline back, because readLine
                                            // strips it.
                                            sb.append(line).append('\n');
                                        }

                                        final String str = sb.toString();

                                        new Handler(getMainLooper()).post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                WebView web_view = (WebView)findViewById(R.id.web_view);
                                                // The body is inserted as a raw script expression,
                                                // so the response must be valid JavaScript such as
                                                // JSON. The decoded path goes in between single
                                                // quotes.
                                                web_view.loadUrl("javascript:mmtAjaxReturned('" + short_path + "', " + str + ")", null);
                                            }
                                        });
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Any failure, whether a bad segment or a network error, ends
                                    // in the same page reset and dialog as the download path.
                                    new Handler(getMainLooper()).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            WebView web_view = (WebView)findViewById(R.id.web_view);
                                            web_view.loadUrl("javascript:resetMoviePopup()", null);

                                            final Dialog confirm_dialog = new Dialog(RemotePage.this);
                                            confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            LayoutInflater inflater = LayoutInflater.from(RemotePage.this);
                                            View dialog_layout = inflater.inflate(R.layout.message_dialog, null);

                                            confirm_dialog.setContentView(dialog_layout);

                                            Rect screen_bounds = new Rect();
                                            Window window = RemotePage.this.getWindow();
                                            window.getDecorView().getWindowVisibleDisplayFrame(screen_bounds);

                                            int dialog_width = (int)(screen_bounds.width() * 0.8f);
                                            dialog_layout.setMinimumWidth(dialog_width);

                                            TextView message = (TextView)dialog_layout.findViewById(R.id.message);
                                            message.setText("A network error has occured. Please check that internet services are available and try again.");

                                            Button ok = (Button)dialog_layout.findViewById(R.id.ok);
                                            ok.setOnClickListener(new View.OnClickListener()
                                            {
                                                public void onClick(View v)
                                                {
                                                    confirm_dialog.dismiss();
                                                }
                                            });

                                            confirm_dialog.show();
                                        }
                                    });
                                }
                            }
                        });

                        return true;
                    }
                    else if (url.startsWith("mmtshare"))
                    {
                        String[] slash_split = url.split("/");

                        track_id = Integer.parseInt(slash_split[2]);
                        Log.v("OutFront", "Will share " + track_id);

                        other();
                        return true;
                    }
                    else if (url.startsWith("mmtback"))
                    {
                        // Closes the page without deleting a downloaded file, unlike back().
                        finish();
                        return true;
                    }
                    else if (url.startsWith("mmt"))
                    {
                        // Catch-all for any other mmt link, so it must stay after every specific
                        // mmt branch. It shows the new-version message, then falls through to the
                        // final return true.
                        final Dialog confirm_dialog = new Dialog(RemotePage.this);
                        confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater inflater = LayoutInflater.from(RemotePage.this);
                        View dialog_layout = inflater.inflate(R.layout.message_dialog, null);

                        confirm_dialog.setContentView(dialog_layout);

                        Rect screen_bounds = new Rect();
                        Window window = RemotePage.this.getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(screen_bounds);

                        int dialog_width = (int)(screen_bounds.width() * 0.8f);
                        dialog_layout.setMinimumWidth(dialog_width);

                        TextView message = (TextView)dialog_layout.findViewById(R.id.message);
                        message.setText(getResources().getString(R.string.new_version_available));

                        Button ok = (Button)dialog_layout.findViewById(R.id.ok);
                        ok.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                confirm_dialog.dismiss();
                            }
                        });

                        confirm_dialog.show();
                    }

                    // External links open in another app only after a first-party page has loaded;
                    // before that they show the error layout.
                    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:"))
                    {
                        if (mmt_page_finished_load)
                        {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                            // These three authorisation URLs also close this page once the viewer
                            // has been started.
                            if (url.startsWith("https://www.valrenia.com/fitbit/oauth_fitbit.php"))
                            {
                                finish();
                            }
                            else if (url.startsWith("https://www.valrenia.com/garminconnect/oauth_garmin_app.php"))
                            {
                                finish();
                            }
                            else if (url.startsWith("https://www.valrenia.com/coros/oauth_coros.php"))
                            {
                                finish();
                            }

                            return true;
                        }
                        else
                        {
                            showError();
                        }
                    }

                    return true;
                }
                else
                {
                    // Only the current page under its other scheme reaches here; returning false
                    // lets the WebView load it itself.
                    Log.v("OutFront", "No override!");
                    return false;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // Five fixed URLs are answered from bundled assets instead of the network. The
                // match is exact, so any other query string or path goes to the network.
                String asset_path = null;
                if (url.equals("https://www.valrenia.com/assets/js3/jquery-1.11.1.min.js"))
                {
                    asset_path = "jquery-1.11.1.min.js";
                }
                else if (url.equals("https://www.valrenia.com/assets/js3/lib/bootstrap.min.js"))
                {
                    asset_path = "bootstrap.min.js";
                }
                else if (url.equals("https://www.valrenia.com/assets/js3/lib/swiper-3.4.2.min.js"))
                {
                    asset_path = "swiper-3.4.2.min.js";
                }
                else if (url.equals("https://www.valrenia.com/assets/js3/lib/swiper-3.4.2.min.css"))
                {
                    asset_path = "swiper-3.4.2.min.css";
                }
                else if (url.equals("https://www.valrenia.com/assets/js3/lib/idangerous.swiper.js"))
                {
                    asset_path = "idangerous.swiper.js";
                }

                if (asset_path != null) {
                    String mimetype = "";
                    // The mime type comes from the extension. Both checks run, and each of the
                    // five asset names ends in css or js.
                    if (asset_path.endsWith("css")) {
                        mimetype = "text/css";
                    }

                    if (asset_path.endsWith("js")) {
                        mimetype = "text/javascript";
                    }

                    try {
                        return new WebResourceResponse(mimetype, "UTF-8", getAssets().open(asset_path));
                    } catch (IOException e) {
                        // A missing asset returns null, which makes the WebView fetch the URL
                        // itself.
                        return null;
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

        });

        // These settings are applied before the loadUrl at the end of onCreate, so they already
        // hold for the first load.
        ws.setDomStorageEnabled(true);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccess(true);

        web_view.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants location to every origin that asks, without retaining the grant, so the
                // prompt comes back on later requests.
                callback.invoke(origin, true, false);
            }

            // The openFileChooser overloads carry no @Override. When called, each stores a
            // single-Uri callback and opens an image picker whose result is handled under
            // FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE );
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
            {
                // A callback still waiting from an earlier chooser is answered with null before it
                // is replaced, so every callback gets exactly one answer.
                if (uploadMessage != null)
                {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // The intent is built from the page's file-input settings. If no app can handle
                // it, the callback is dropped and returning false tells the WebView that no
                // chooser opened.
                Intent intent = fileChooserParams.createIntent();
                try
                {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

        });

        // Without an active connection the page is never requested and the error layout shows; the
        // refresh button retries.
        if (isNetworkAvailable()) {
            web_view.loadUrl(path);
        } else {
            showError();
        }
    }

    /**
     * Runs when the user cancels the download dialog. Besides flagging the download, it removes
     * queued background requests of type 3, the type used by follow and unfollow.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelled = true;

        try {
            outfrontBackgroundService.removeAPIRequestsOfType(3);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives JSON commands from page scripts. share opens the system chooser with the given
     * text; track_created stores a manually entered activity locally and opens it for review.
     */
    private class CommandListener
    {
        @JavascriptInterface
        public void commandApp(String data)
        {
            Log.v("OutFront", data);

            try {
                // Bad JSON or a missing key throws and is caught at the end. A track_created
                // message missing a field therefore stops before anything is written.
                JSONObject json_data = new JSONObject(data);
                String command = json_data.getString("command");
                if (command != null) {
                    if (command.equals("share")) {
                        String share_text = json_data.getString("text");

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                        sendIntent.setType("text/plain");

                        Intent chooser = Intent.createChooser(sendIntent, null);
                        startActivity(chooser);
                    }

                    if (command.equals("track_created"))
                    {
                        Log.v("OutFront", "Will create track");

                        MMTActivity activity = new MMTActivity("__manual");

                        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
                        activity.author_id = prefs.getInt("member_id", -1);
                        activity.author = prefs.getString("ScreenName", "");

                        String privacy = json_data.getString("privacy");
                        // Only the exact string Private marks the activity private; any other
                        // value makes it public.
                        activity._public = !privacy.equals("Private");
                        activity.title = json_data.getString("title");
                        activity.activity_id = json_data.getInt("track_id");
                        activity.activity_type = json_data.getString("activity");
                        activity.complete = true;
                        activity.timestamp = json_data.getLong("date");
                        activity.duration = json_data.getInt("duration");
                        activity.distance = json_data.getDouble("distance");
                        activity.calories = json_data.getInt("calories");

                        // createInDB returns the local row id, passed to Explore as __id and kept
                        // apart from the server track_id.
                        int id = activity.createInDB((OutFrontApp) getApplication());
                        Log.v("OutFront", "Created with id " + id);

                        OutFrontApp app = (OutFrontApp)getApplication();
                        // Cached stats are invalidated and the activity is registered with the app
                        // before the review screen opens.
                        app.invalidateStats();
                        app.addDownloadedActivityId(activity);

                        Intent intent = new Intent(RemotePage.this, Explore.class);
                        intent.putExtra("__standalone", true);
                        intent.putExtra("__local", true);
                        intent.putExtra("__id", id);
                        intent.putExtra("__track_id", activity.activity_id);
                        intent.putExtra("__public", activity._public);
                        intent.putExtra("__paused_time", 0);
                        intent.putExtra("__title", activity.title);
                        intent.putExtra("__distance", activity.distance);
                        intent.putExtra("__activity_type", activity.activity_type);
                        intent.putExtra("__manual", true);
                        intent.putExtra("__duration", activity.duration);
                        intent.putExtra("__calories", activity.calories);
                        // Started for a result, so onActivityResult closes this page when the
                        // review screen returns.
                        startActivityForResult(intent, REVIEW_REQUEST_CODE);
                    }
                }
            }
            catch (Exception  e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Hides the web view, replaces its content and shows the error layout; refresh reverses each
     * step.
     */
    public void showError()
    {
        WebView web_view = (WebView)findViewById(R.id.web_view);
        web_view.setVisibility(View.GONE);
        web_view.loadData("", "text/html", "utf-8");

        LinearLayout error = (LinearLayout) findViewById(R.id.error);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Wired from the layout and also called with null by photoUploaded. It reloads the start URL,
     * not whatever page is showing.
     */
    public void refresh(View v)
    {
        LinearLayout error = (LinearLayout) findViewById(R.id.error);
        error.setVisibility(View.GONE);

        WebView web_view = (WebView)findViewById(R.id.web_view);
        web_view.setVisibility(View.VISIBLE);
        web_view.loadUrl(path);
    }

    /**
     * Opens help at help_anchor; the button is hidden when no anchor was passed.
     */
    public void showHelp(View v)
    {
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("__hash", help_anchor);
        startActivity(intent);
    }

    /**
     * remote_title_id must be a valid string resource, since getString is called on it.
     */
    public void showRemotePage(View v)
    {
        Intent intent = new Intent(this, RemotePage.class);
        intent.putExtra("__title", getString(remote_title_id));
        intent.putExtra("__passed_path", remote_path);
        intent.putExtra("__passed_help_anchor", remote_help_anchor);
        startActivity(intent);
    }

    /**
     * Deletes the last downloaded file before closing; other ways of finishing leave it in
     * internal storage.
     */
    public void back(View v)
    {
        if (file != null)
        {
            if (file.exists())
            {
                file.delete();
            }
        }

        finish();
    }

    /**
     * Binding runs on every start and is undone in onStop, so the service and receiver are held
     * only while the page is visible.
     */
    public void onStart()
    {
        bind();

        super.onStart();
    }

    public void onStop()
    {
        unbind();

        super.onStop();

        WebView web_view = (WebView)findViewById(R.id.web_view);
        // clearCache(true) also removes disk files. The WebView cache is per application, so this
        // clears it for every web view in the app.
        web_view.clearCache(true);
    }

    public void bind()
    {
        bindService(new Intent(this, OutFrontBackgroundService.class), outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        // Marked bound right away; outfrontBackgroundService itself is set only later, when
        // onServiceConnected runs.
        outfrontBackgroundServiceBound = true;

        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        // A fresh receiver is made on each bind, given this page as requester, and registered for
        // both the returned and the failed broadcast.
        apiRequestReturnedReceiver.registerRequester(this);

        IntentFilter downloaded_filter = new IntentFilter();
        downloaded_filter.addAction("com.valrenia.outfrontfree.apicall.returned");
        downloaded_filter.addAction("com.valrenia.outfrontfree.apicall.failed");

        // From API 26 the registration passes RECEIVER_EXPORTED explicitly; earlier versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            registerReceiver(apiRequestReturnedReceiver, downloaded_filter, RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(apiRequestReturnedReceiver, downloaded_filter);
        }
    }

    public void unbind()
    {
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }

        // unregisterReceiver needs the receiver that bind registered, which holds because onStart
        // always comes before onStop.
        apiRequestReturnedReceiver.unregisterRequester(this);
        unregisterReceiver(apiRequestReturnedReceiver);
    }

    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the binder in the AIDL interface; until this runs, URL handlers that call the
            // service find a null field.
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared when the service's process goes away. The binding itself stays, so the
            // system may reconnect and call onServiceConnected again.
            outfrontBackgroundService = null;
        }
    };

    /**
     * True only when there is an active network and it reports connected; getActiveNetworkInfo
     * returns null when there is none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Object.toString gives the class name and identity hash, which tags this page's API requests.
     * The three result callbacks are empty, so results are not acted on here.
     */
    public String getAPIRequestId() { return this.toString(); }
    public void callFailed(String id) { }

    public void callUnauthorised(String id) { }

    public void callReturned(String id, String data) { }

    /**
     * Runs after photos upload; refresh touches views, so it is posted to the UI thread.
     */
    @Override
    public void photoUploaded()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh(null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseResult turns the chooser result into a Uri array, or null on cancel. The callback
        // is then cleared so it is answered only once.
        if (requestCode == REQUEST_SELECT_FILE)
        {
            if (uploadMessage == null) {
                return;
            }

            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));

            uploadMessage = null;
        }
        else if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if ( null == this.mUploadMessage) {
                return;
            }
            // Null when the picker was cancelled or returned no intent.
            Uri result=intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        else if (requestCode == LOGIN_RESULT_CODE && resultCode == RESULT_OK)
        {
            // Login closes this page only when it succeeded; upgrade and review close it for any
            // result code.
            finish();
        }
        else if (requestCode == UPGRADE_RESULT_CODE)
        {
            finish();
        }
        else if (requestCode == REVIEW_REQUEST_CODE)
        {
            finish();
        }
        else
        {
            // Every other code, including 123 from the download share, goes to
            // PhotoManagingActivity.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 4, 5 and 6 are the ones matched in onContextItemSelected.
        menu.add(Menu.NONE, 4, 1, getResources().getString(R.string.facebook));
        menu.add(Menu.NONE, 5, 2, getResources().getString(R.string.twitter));
        menu.add(Menu.NONE, 6, 3, getResources().getString(R.string.share_with_other_apps));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        OutFrontApp myApp = (OutFrontApp)getApplication();

        // Each item sets action and then loads the activity for track_id; activityLoaded decides
        // what to do with the result.
        switch (item.getItemId()) {
            case 4: facebook(); return true;
            case 5: tweet(); return true;
            case 6: other(); return true;
            default: return false;
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        // Returning false ignores search requests on this page.
        return false;
    }

    public void tweet()
    {
        action = ACTION_TWEET;
        loadActivity();
    }

    public void facebook()
    {
        action = ACTION_FACEBOOK;
        loadActivity();
    }

    public void other()
    {
        action = ACTION_OTHER;
        loadActivity();
    }

    /**
     * Set just before loadActivity and read in activityLoaded when the loader answers; ACTION_EDIT
     * is only the starting value.
     */
    int action = ACTION_EDIT;
    static final int ACTION_EDIT = 0;
    static final int ACTION_OTHER = 1;
    static final int ACTION_FACEBOOK = 4;
    static final int ACTION_TWEET = 5;

    RemoteActivityLoader remoteActivityLoader;

    /**
     * Builds a placeholder activity that carries only track_id. It is handed to
     * RemoteActivityLoader together with this page, which implements ActivityLoadRequester, and
     * the bound service.
     */
    public void loadActivity() {
        MMTActivity tracked = new MMTActivity("__tracked");
        tracked.activity_id = track_id;
        remoteActivityLoader = new RemoteActivityLoader(RemotePage.this, tracked, outfrontBackgroundService, false, true);
    }

    public void activityLoaded(final MMTActivity tracked) {
        Log.v("OutFront", "activityLoaded");
        // The tweet prompt runs on whichever thread delivers this callback, while sharing with
        // other apps is posted to the UI thread.
        if (action == ACTION_TWEET) {
            Tweet tweet = new Tweet();
            tweet.prompt(RemotePage.this, tracked);
        }

        if (action == ACTION_OTHER) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Sharer.share(RemotePage.this, tracked);
                }
            });
        }
    }

    public void activityLoadCancelled() {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Relaunches the gallery with the track_id and limit stored by the mmtuploadphoto handler,
        // which asked for storage permission instead of opening it.
        if (requestCode == Tracking.STORAGE_REQUEST)
        {
            RemotePage.this.launchGallery(track_id, true, limit);
        }
    }
}
