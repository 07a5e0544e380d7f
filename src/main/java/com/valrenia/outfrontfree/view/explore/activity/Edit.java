/*
 * Lets the user change one recorded activity's visibility status, activity type, notes and tags.
 * Each change is applied in three places: the in-memory activity, the local database row, and,
 * when the activity has an online id (activity_id other than -1), a request queued on the bound
 * background service. The row is found by local id when there is one, otherwise by the online id.
 * onStart binds the service and registers a receiver for API replies, and onStop undoes both, so
 * requests only go out once the service connection has set outfrontBackgroundService. finish
 * always reports through the result intent whether anything was changed.
 */
package com.valrenia.outfrontfree.view.explore.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.loader.ActivityLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.local.LocalActivityLoader;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.sync.ActivitySyncRequester;
import com.valrenia.outfrontfree.model.sync.SyncActivity;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.TextPromptRequester;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the requester for text prompts, API calls, sync and activity loading, so the helpers it
 * creates call back into the methods below. Apart from onStart and onStop, all of its work starts
 * from spinner listeners, dialog buttons and view click handlers.
 */
public class Edit extends ActivityWithTransitions implements TextPromptRequester, APIRequester, ActivitySyncRequester, ActivityLoadRequester {
    /**
     * The activity being edited, taken from the application in onCreate. An id of -1 means there
     * is no local row, and an activity_id of -1 means there is no online copy.
     */
    MMTActivity activity;
    Database db;
    TextView notes;
    TextView tags;
    /**
     * Tags ticked in the edit-tags dialog. editTags creates a fresh list on each open, and
     * checkTag and EditTagsAdapter read and change it.
     */
    ArrayList<String> tags_to_delete;
    /**
     * Reported to the caller by finish, and set by every successful edit.
     */
    boolean modified = false;
    private IOutFrontBackgroundService outfrontBackgroundService;
    private boolean outfrontBackgroundServiceBound = false;
    /**
     * Holds the binder as an AIDL proxy while the service is connected and clears it on
     * disconnect. Every addAPIRequest call goes through this field.
     */
    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            outfrontBackgroundService = null;
        }
    };
    /**
     * Remembers the visibility chosen for a sync, because the load callback activityLoaded does
     * not carry it.
     */
    boolean sync_public;
    /**
     * Created during construction, which happens on the main thread, so posted work runs on the UI
     * thread.
     */
    final Handler syncActivityHandler = new Handler();
    /**
     * Index of the last applied status selection, compared against new selections so that
     * re-selecting, or the spinner's first callback, sends nothing.
     */
    int current_status_index;
    int current_activity_type_index;
    /**
     * Created anew on each bind and unregistered on each unbind, so a start/stop cycle always
     * pairs the two.
     */
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Binding is asynchronous: outfrontBackgroundServiceBound becomes true right away, but
     * outfrontBackgroundService stays null until onServiceConnected runs. The receiver listens for
     * both the returned and the failed API broadcasts.
     */
    public void bind() {
        Intent intent = new Intent(this, OutFrontBackgroundService.class);
        bindService(intent, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;

        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        apiRequestReturnedReceiver.registerRequester(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");
        // From API 26 (O) the three-argument form with an explicit export flag is used. Older
        // platforms take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(apiRequestReturnedReceiver, intentFilter);
        }
    }

    /**
     * Unbinds only if bind ran, then detaches this screen from the receiver before unregistering
     * it.
     */
    public void unbind() {
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }
        apiRequestReturnedReceiver.unregisterRequester(this);
        unregisterReceiver(apiRequestReturnedReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);

        OutFrontApp outfront = (OutFrontApp) getApplication();
        db = outfront.getDatabase();

        // With no activity to edit, the screen closes at once, and finish still sends a result
        // with modified false.
        activity = outfront.getPassedActivity();
        if (activity == null) {
            finish();
            return;
        }

        // The timestamp is in seconds. Multiplying by 1000L makes the product a long in
        // milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms, which would overflow an
        // int.
        CharSequence dt = DateFormat.format("d MMMM yyyy, k:mm", new Date(activity.timestamp * 1000L));
        TextView date_time = (TextView) findViewById(R.id.date_time);
        date_time.setText(dt);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.edit);

        notes = (TextView) findViewById(R.id.notes);
        // A null or empty note is shown as "-".
        if (activity.notes == null) {
            notes.setText("-");
        } else {
            if (activity.notes.equals("")) {
                notes.setText("-");
            } else {
                notes.setText(activity.notes);
            }
        }

        tags = (TextView) findViewById(R.id.tags);
        setTags();

        Spinner status = (Spinner) findViewById(R.id.status);

        String[] statuses = null;
        String[] statuses_raw;
        // A remote activity with no local copy (id -1) gets the online_track_statuses list
        // instead of track_statuses.
        if (activity.id == -1) {
            statuses_raw = getResources().getStringArray(R.array.online_track_statuses);
            statuses = Util.createLocalizedArrayFromArray(this, statuses_raw);
        } else {
            statuses_raw = getResources().getStringArray(R.array.track_statuses);
            statuses = Util.createLocalizedArrayFromArray(this, statuses_raw);
        }

        // Spinner entries are the localized labels, while statuses_raw keeps the raw keys used for
        // the matching below.
        ArrayAdapter<String> picker = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statuses);
        picker.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(picker);
        current_status_index = 0;

        // The status comes from the online state: no activity_id means "offline", otherwise the
        // public flag picks "online_public" or "online_private". If that key is not in the raw
        // array, the selection stays at index 0.
        String current_status = "offline";
        if (activity.activity_id == -1) {
            current_status = "offline";
        } else {
            if (activity._public) {
                current_status = "online_public";
            } else {
                current_status = "online_private";
            }
        }

        for (int a = 0; a < statuses_raw.length; a++) {
            if (statuses_raw[a].equals(current_status)) {
                current_status_index = a;
                break;
            }
        }
        status.setSelection(current_status_index);

        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parant, View v, int pos, long id) {
                // The spinner reports its initial selection once laid out. Returning when pos
                // equals the stored index keeps that callback, and any re-pick of the same item,
                // from sending requests or setting modified.
                if (pos == current_status_index) {
                    return;
                }

                // Positions are handled as 0 public, 1 private, 2 offline, regardless of which
                // status array was loaded.
                switch (pos)
                {
                    case 0:     // Public
                        activity._public = true;

                        // An activity that is already online only needs a status change on the
                        // server. One with no online id is uploaded through syncActivity with the
                        // chosen visibility.
                        if (activity.activity_id != -1) {
                            ArrayList<String> keys = new ArrayList<>();
                            keys.add("activity_id");
                            keys.add("status");

                            ArrayList<String> values = new ArrayList<>();
                            values.add("" + activity.activity_id);
                            values.add("public");

                            try {
                                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/changeStatus"), keys, values, 2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            syncActivity(true);
                        }

                        // The row is found by local id when there is one, otherwise by the
                        // online activity_id.
                        if (activity.id != -1) {
                            db.updateActivityPublic(activity.id, true);
                        } else {
                            db.updateActivityPublicByActivityID(activity.activity_id, true);
                        }

                        break;
                    case 1:     // Private
                        activity._public = false;
                        if (activity.activity_id != -1) {
                            ArrayList<String> keys = new ArrayList<>();
                            keys.add("activity_id");
                            keys.add("status");

                            ArrayList<String> values = new ArrayList<>();
                            values.add("" + activity.activity_id);
                            values.add("private");

                            try {
                                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/changeStatus"), keys, values, 2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            syncActivity(false);
                        }

                        if (activity.id != -1) {
                            db.updateActivityPublic(activity.id, false);
                        } else {
                            db.updateActivityPublicByActivityID(activity.activity_id, false);
                        }

                        break;
                    case 2:     // Offline
                        // Remember the online id so the server knows which activity to delete
                        String deleted_activity_id = "" + activity.activity_id;
                        // The in-memory id and the local row are cleared before the delete request
                        // is queued. The request carries the id saved on the previous line.
                        activity.activity_id = -1;
                        // Unlike the other branches, this update always goes by the local id.
                        db.updateActivityActivityId(activity.id, -1);

                        ArrayList<String> keys = new ArrayList<>();
                        keys.add("activity_id");

                        ArrayList<String> values = new ArrayList<>();
                        values.add(deleted_activity_id);

                        try {
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/deleteActivity"), keys, values, 2);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        break;
                }

                // Reached after any of the three cases. The new position becomes the baseline for
                // the next callback.
                modified = true;
                current_status_index = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        Spinner activity_type = (Spinner) findViewById(R.id.activity);

        String[] activities_raw = getResources().getStringArray(R.array.activities);
        String[] activities = Util.createLocalizedArrayFromArray(this, activities_raw);

        ArrayAdapter<String> picker2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, activities);
        picker2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity_type.setAdapter(picker2);
        current_activity_type_index = 0;

        // Stored types are matched to raw keys by turning spaces into underscores and lowercasing,
        // e.g. "Trail Run" becomes "trail_run". If nothing matches, or the type is null, index 0
        // is selected.
        if (activity.activity_type != null) {
            // Determine value from string
            String at = activity.activity_type;
            at = at.replace(" ", "_");
            at = at.toLowerCase();
            for (int a = 0; a < activities_raw.length; a++) {
                if (activities_raw[a].equals(at)) {
                    current_activity_type_index = a;
                    break;
                }
            }
        }

        activity_type.setSelection(current_activity_type_index);

        activity_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parant, View v, int pos, long id) {
                // As with status, this skips the initial callback and re-selection of the current
                // item.
                if (pos == current_activity_type_index) {
                    return;
                }

                String activities[] = getResources().getStringArray(R.array.activities);
                String value = activities[pos];
                // Reverses the key form for storage: underscores become spaces, then
                // Util.toSentenceCase shapes the text. That value is saved locally and sent to the
                // server.
                value = value.replace("_", " ");
                value = Util.toSentenceCase(value);
                activity.activity_type = value;

                OutFrontApp outFrontApp = (OutFrontApp)getApplication();
                // Changing the type marks the application's cached stats as invalid.
                outFrontApp.invalidateStats();

                if (activity.activity_id != -1) {
                    ArrayList<String> keys = new ArrayList<>();
                    keys.add("activity_id");
                    keys.add("activity_type");

                    ArrayList<String> values = new ArrayList<>();
                    values.add("" + activity.activity_id);
                    values.add(value);

                    try {
                        outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/changeActivityType"), keys, values, 2);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (activity.id != -1) {
                    db.updateActivityActivityType(activity.id, value);
                } else {
                    db.updateActivityActivityTypeByActivityID(activity.activity_id, value);
                }

                modified = true;
                current_activity_type_index = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * Uploading needs the activity's full data. If it is not loaded yet, a LocalActivityLoader is
     * started with this as requester, and activityLoaded continues the sync with the saved
     * sync_public.
     */
    public void syncActivity(boolean _public) {
        sync_public = _public;

        if (activity.data_loaded) {
            doSyncActivity(_public);
        } else {
            new LocalActivityLoader(this, activity, true, null);
        }
    }

    @Override
    public void activityLoaded(MMTActivity activity2) {
        doSyncActivity(sync_public);
    }

    /**
     * The argument is not used. SyncActivityProcess reads sync_public, which syncActivity has just
     * set.
     */
    public void doSyncActivity(boolean _public) {
        SyncActivityProcess sap = new SyncActivityProcess();
        syncActivityHandler.post(sap);
    }

    @Override
    public void activitySynced(int result) {
    }

    /**
     * Runs on the main-thread handler and constructs a SyncActivity for the current activity, the
     * saved visibility and the service proxy, with this screen as its requester.
     */
    class SyncActivityProcess implements Runnable {
        @Override
        public void run() {
            SyncActivity sa = new SyncActivity(Edit.this, activity, sync_public, false, outfrontBackgroundService);
        }
    }

    /**
     * Tells textPromptReturned which prompt answered: 1 for notes (editNotes), 2 for tags
     * (addTags). -1 until one of them is opened.
     */
    int current_action = -1;
    /**
     * Builds a custom notes dialog rather than the shared prompt. OK sends the text to
     * textPromptReturned, Cancel only dismisses, and the generate area can fill the box with a
     * server-written summary.
     */
    public void editNotes(View v) {
        Activity activity = this;
        current_action = 1;

        Dialog dlg_prompt = new Dialog(activity);
        dlg_prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater vi = LayoutInflater.from(activity);
        View dlg_view = vi.inflate(R.layout.ai_prompt_dialog, null);
        dlg_prompt.setContentView(dlg_view);

        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The dialog is made at least 80% of the visible frame width, e.g. a 1080 px frame gives a
        // minimum of 864 px.
        dlg_view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));

        TextView title = (TextView)dlg_view.findViewById(R.id.ai_title);
        title.setText("Notes");

        Button button = (Button)dlg_view.findViewById(R.id.ai_cancel);
        final Dialog xdlg_prompt = dlg_prompt;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xdlg_prompt.dismiss();
            }
        });

        final EditText text_box = (EditText)dlg_view.findViewById(R.id.ai_text_box);
        text_box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Keeps the soft keyboard shown while the note box has focus.
                    xdlg_prompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Pre-fills the current note and puts the cursor after its last character.
        if (this.activity.notes != null) {
            text_box.setText(this.activity.notes);
            text_box.setSelection(this.activity.notes.length());
        }

        text_box.setMinLines(3);
        text_box.setMaxLines(3);

        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        text_box.setInputType(inputType);

        button = (Button)dlg_view.findViewById(R.id.ai_ok);
        button.setText("OK");
        Edit activityPrompt = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog text goes through the same handler as other prompts, so a blank entry
                // is ignored there.
                activityPrompt.textPromptReturned("" + text_box.getText());
                xdlg_prompt.dismiss();
            }
        });

        LinearLayout generate = (LinearLayout)dlg_view.findViewById(R.id.ai_generate);
        ProgressBar loading = (ProgressBar)dlg_view.findViewById(R.id.ai_loading);
        ImageView wand = (ImageView)dlg_view.findViewById(R.id.magic_wand_icon);

        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Generation needs an online id, so taps do nothing for offline activities. The
                // dim look and message set further down show this to the user.
                if (Edit.this.activity.activity_id == -1) {
                    return;
                }

                Log.v("MMT", "GENERATE LAYOUT CLICKED");

                // member_id defaults to -1 when not stored. Both the id and its hash from
                // Util.getHashedMID are sent with the request.
                SharedPreferences sp = getSharedPreferences(Edit.this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                int member_id = sp.getInt("member_id", -1);
                String mid_hash = Util.getHashedMID(member_id);

                // Disables the control and swaps the wand for a spinner until the request ends,
                // which blocks repeated taps.
                generate.setEnabled(false);
                wand.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);

                // Network I/O runs on a new thread because it may not run on the main thread.
                // Every view change is posted back with runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("https://api.activity-log.example/assets/php3/ai/handler/summariseActivity.php");

                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // Connecting and reading each time out after 15 seconds, which ends up
                            // in the catch block.
                            conn.setReadTimeout(15000);
                            conn.setConnectTimeout(15000);
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setRequestMethod("POST");

                            HashMap<String, String> data_hash = new HashMap<>();
                            data_hash.put("lang", Locale.getDefault().getLanguage());
                            data_hash.put("trackId", String.valueOf(Edit.this.activity.activity_id));
                            data_hash.put("memberId", String.valueOf(member_id));
                            data_hash.put("memberIdHash", mid_hash);

                            // The fields are sent as a URL-encoded form body, e.g.
                            // lang=en&trackId=42&... in HashMap order.
                            String post_data = getPostDataString(data_hash);

                            OutputStream os = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(post_data);
                            writer.flush();
                            writer.close();
                            os.close();

                            // Reads the whole reply in 512-byte chunks until read returns -1, then
                            // decodes it with the platform default charset.
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[512];
                            int length;
                            while ((length = in.read(buffer)) != -1) {
                                result.write(buffer, 0, length);
                            }

                            String ai_reply = new String(result.toByteArray());
                            Log.v("MMT", "Reply = " + ai_reply);

                            // Replaces the note box text with the reply, which is only saved if
                            // the user then presses OK.
                            Edit.this.runOnUiThread(() -> {
                                text_box.setText(ai_reply);
                                loading.setVisibility(View.GONE);
                                wand.setVisibility(View.VISIBLE);
                                generate.setEnabled(true);
                            });
                        } catch (Exception e) {
                            Log.v("MMT", "Error sending request");
                            // On any failure the controls are restored and the box text is left as
                            // it was.
                            Edit.this.runOnUiThread(() -> {
                                loading.setVisibility(View.GONE);
                                wand.setVisibility(View.VISIBLE);
                                generate.setEnabled(true);
                            });
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        // Offline activities get a visible explanation and a half-transparent generate area. The
        // click handler above also ignores them.
        if (this.activity.activity_id == -1) {
            Log.v("OutFront", "Activity is offline!");
            TextView ai_unavailable = (TextView) dlg_view.findViewById(R.id.ai_unavailable_message);
            ai_unavailable.setVisibility(View.VISIBLE);
            ai_unavailable.setText(R.string.cannot_summarise_note);
            generate.setAlpha(0.5f);
        }

        dlg_prompt.show();
    }

    /**
     * Opens the shared text prompt with this screen passed in. Setting current_action to 2 makes
     * textPromptReturned handle the reply as new tags.
     */
    public void addTags(View v) {
        current_action = 2;
        Util.showTextPromptDialog(this, "Add tags", "", "OK", false, false);
    }

    /**
     * Lists the current tags with checkboxes. Delete removes the ticked ones locally and, when
     * online, sends one request per tag.
     */
    public void editTags(View v) {
        tags_to_delete = new ArrayList<>();

        Activity activity = this;

        Dialog dlg_prompt = new Dialog(activity);
        dlg_prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater vi = LayoutInflater.from(activity);
        View dlg_view = vi.inflate(R.layout.multi_select_prompt_dialog, null);
        dlg_prompt.setContentView(dlg_view);

        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg_view.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

        ListView lv = (ListView) dlg_view.findViewById(R.id.options);
        // The adapter is backed by activity.tags itself, and checkTag records which entries are
        // ticked.
        EditTagsAdapter adapter = new EditTagsAdapter(this, R.layout.multi_select_prompt_item, this.activity.tags);
        lv.setAdapter(adapter);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        lv.setCacheColorHint(0);
        lv.setVerticalFadingEdgeEnabled(false);

        Button button = (Button) dlg_view.findViewById(R.id.ok);
        button.setText(getResources().getString(R.string.delete));
        final Dialog xdlg_prompt = dlg_prompt;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ArrayList.remove(Object) drops the first equal entry. modified is set only when
                // at least one tag was ticked.
                for (int a = 0; a < tags_to_delete.size(); a++) {
                    String tag = tags_to_delete.get(a);
                    Edit.this.activity.tags.remove(tag);

                    if (Edit.this.activity.activity_id != -1) {
                        ArrayList<String> keys = new ArrayList<>();
                        keys.add("activity_id");
                        keys.add("tag");

                        ArrayList<String> values = new ArrayList<>();
                        values.add("" + Edit.this.activity.activity_id);
                        values.add(tag);

                        try {
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/deleteTag"), keys, values, 2);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    modified = true;
                }

                // The stored form joins tags with bare commas, e.g. ["hike","alps"] gives
                // "hike,alps". The label uses ", " instead.
                String tag_list = "";
                for (int a = 0; a < Edit.this.activity.tags.size(); a++) {
                    tag_list += Edit.this.activity.tags.get(a);
                    if (a != Edit.this.activity.tags.size() - 1) {
                        tag_list += ",";
                    }
                }

                if (Edit.this.activity.id != -1) {
                    db.updateActivityTags(Edit.this.activity.id, tag_list);
                } else {
                    db.updateActivityTagsByActivityID(Edit.this.activity.activity_id, tag_list);
                }

                // Refreshes the label, which also hides the edit button once no tags remain.
                setTags();
                xdlg_prompt.dismiss();
            }
        });

        button = (Button) dlg_view.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xdlg_prompt.dismiss();
            }
        });

        dlg_prompt.show();
    }

    /**
     * Click handler for a tag checkbox. The checkbox's view tag holds the tag text, and each click
     * toggles that text in tags_to_delete.
     */
    public void checkTag(View v) {
        String tag = (String) v.getTag();
        if (tags_to_delete.contains(tag)) {
            tags_to_delete.remove(tag);
        } else {
            tags_to_delete.add(tag);
        }
    }

    /**
     * Handles replies from both prompts. Notes: a whitespace-only reply is ignored, so notes
     * cannot be cleared here. Otherwise the note is stored, shown, and sent when online.
     */
    @Override
    public void textPromptReturned(String value) {
        if (current_action == 1) {
            if (value.trim().equals("")) {
                return;
            }

            activity.notes = value;
            notes.setText(value);

            if (activity.activity_id != -1) {
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("activity_id");
                keys.add("notes");

                ArrayList<String> values = new ArrayList<String>();
                values.add("" + activity.activity_id);
                values.add(activity.notes);

                try {
                    outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/updateNotes"), keys, values, 2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (activity.id != -1) {
                db.updateActivityNotes(activity.id, value);
            } else {
                db.updateActivityNotesByActivityID(activity.activity_id, value);
            }

            modified = true;
        } else if (current_action == 2) {
            // Keeps only ASCII letters, digits, underscore, hyphen and comma. Spaces are dropped
            // too, so "trail run, Alps!" becomes "trailrun,Alps".
            String filteredStr = CharMatcher.inRange('a', 'z')
                    .or(CharMatcher.inRange('A', 'Z'))
                    .or(CharMatcher.inRange('0', '9'))
                    .or(CharMatcher.anyOf("_-,"))
                    .retainFrom(value);

            String[] entered_tags = filteredStr.split(",");
            String tags_to_add = "";
            // Skips empty pieces and any tag already present, ignoring case. Tags added earlier in
            // this loop count as present, so "hike,Hike" adds only "hike".
            for (int a = 0; a < entered_tags.length; a++) {
                String tag = entered_tags[a].trim();
                if (hasTag(tag)) {
                    continue;
                }
                if (tag.equals("")) {
                    continue;
                }
                activity.tags.add(tag);
                if (!tags_to_add.equals("")) {
                    tags_to_add += ",";
                }
                tags_to_add += tag;
            }

            // If nothing new survives filtering, no request, save or modified flag follows.
            if (tags_to_add.equals("")) {
                return;
            }

            // All new tags go in one request as a comma-joined value, e.g. "alps,lake".
            if (activity.activity_id != -1) {
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("activity_id");
                keys.add("tag");

                ArrayList<String> values = new ArrayList<String>();
                values.add("" + activity.activity_id);
                values.add(tags_to_add);

                try {
                    outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.activity-log.example/api2/addTag"), keys, values, 2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            String tag_list = "";
            for (int a = 0; a < activity.tags.size(); a++) {
                tag_list += activity.tags.get(a);
                if (a != activity.tags.size() - 1) {
                    tag_list += ",";
                }
            }

            if (activity.id != -1) {
                db.updateActivityTags(activity.id, tag_list);
            } else {
                db.updateActivityTagsByActivityID(activity.activity_id, tag_list);
            }

            modified = true;

            setTags();
        }
    }

    /**
     * Compares in lowercase, so "Alps" and "alps" count as the same tag.
     */
    private boolean hasTag(String tag) {
        for (int a = 0; a < activity.tags.size(); a++) {
            if (activity.tags.get(a).toLowerCase().equals(tag.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the tags joined by ", ", or "-" when there are none. The edit-tags button is shown
     * only when there is something to delete.
     */
    private void setTags() {
        String tag_string = "";
        for (int a = 0; a < activity.tags.size(); a++) {
            tag_string += activity.tags.get(a);
            if (a != activity.tags.size() - 1) {
                tag_string += ", ";
            }
        }

        Button editTags = (Button)findViewById(R.id.editTags);

        if (tag_string.equals("")) {
            tags.setText("-");
            editTags.setVisibility(View.GONE);
        } else {
            tags.setText(tag_string);
            editTags.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every exit, including the early one in onCreate and back, returns RESULT_OK with the
     * modified flag under "__activity_modified".
     */
    @Override
    public void finish() {
        Intent i = new Intent();
        i.putExtra("__activity_modified", modified);
        setResult(Activity.RESULT_OK, i);
        super.finish();
    }

    /**
     * Binding in onStart and unbinding in onStop keeps the service connection and receiver limited
     * to the time the screen is visible.
     */
    @Override
    public void onStart() {
        bind();
        super.onStart();
    }

    @Override
    public void onStop() {
        unbind();
        super.onStop();
    }

    @Override
    public String getAPIRequestId() {
        return toString();
    }

    @Override
    public void callReturned(String requestId, String data) {
    }

    @Override
    public void callUnauthorised(String requestId) {
    }

    @Override
    public void callFailed(String requestId) {
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void back(View v)
    {
        finish();
    }

    /**
     * Encodes each key and value as UTF-8 URL text and joins the pairs with "&". An empty map
     * gives an empty string. Order follows HashMap iteration.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    @Override
    public void activityLoadCancelled() {

    }

    /**
     * Rows for the edit-tags dialog. Each row shows a tag, and its checkbox carries the tag text
     * so checkTag knows which one was clicked.
     */
    class EditTagsAdapter extends ArrayAdapter<String> {
        public EditTagsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView. Checked state is
            // always taken from tags_to_delete, so rows scrolled back into view show the right
            // ticks.
            View v = getLayoutInflater().inflate(R.layout.multi_select_prompt_item, parent, false);
            TextView name = (TextView)v.findViewById(R.id.tag);
            String tag = getItem(position);
            name.setText(tag);
            CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox);
            cb.setTag(tag);
            cb.setChecked(tags_to_delete.contains(tag));
            return v;
        }
    }
}
