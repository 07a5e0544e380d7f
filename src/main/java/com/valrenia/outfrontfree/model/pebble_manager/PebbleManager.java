/*
 * Keeps the latest workout time, distance, speed and pace and pushes all of them to the Pebble
 * sports watch app whenever one of them, or the speed/pace choice, changes. startPebble launches
 * the watch app, sets its name and icon, and registers a receiver that acknowledges each incoming
 * message and reports it to the requester as a button press. stopPebble closes the app and
 * unregisters that receiver. Every PebbleKit call casts the requester to Context.
 */
package com.valrenia.outfrontfree.model.pebble_manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.valrenia.outfrontfree.R;

public class PebbleManager {
    /**
     * Must also be a Context, or every cast to Context below throws ClassCastException.
     */
    PebbleRequester requester;

    private PebbleKit.PebbleDataReceiver data_handler = null;

    protected boolean show_speed; // Otherwise pace.

    /**
     * Defaults sent until the first update; every send carries all fields, not just the changed
     * ones.
     */
    String time= "0:00";
    String distance = "0.0";
    String speed = "0:00";
    String pace = "00:00";
    boolean metric;

    public PebbleManager(PebbleRequester _requester, boolean _metric, boolean _show_speed) {
        requester = _requester;
        metric = _metric;
        show_speed = _show_speed;
    }

    public void updatePebbleTime(String _time) {
        time= _time;

        update();
    }

    public void updatePebbleData(String _speed, String _pace, String _distance) {
        speed = _speed;
        pace = _pace;
        distance = _distance;

        update();
    }

    public void update()
    {
        final int KEY_TITLE = 0;
        final int KEY_AUTHOR = 1;
        final int KEY_BODY = 2;
        final int KEY_DATA_TYPE = 3;
        final int KEY_SWAP_COLOURS = 5;

        final PebbleDictionary data = new PebbleDictionary();
        data.addString(KEY_TITLE,time);
        data.addString(KEY_AUTHOR,distance);
        // The body slot carries either speed or pace, so the watch shows only one of them at a
        // time.
        if (show_speed) data.addString(KEY_BODY,speed);
        else data.addString(KEY_BODY,pace);
        // Unit flag: metric true gives 1, false gives 0.
        data.addUint8(KEY_DATA_TYPE,(byte)(metric?1:0));
        // Swap-colours flag is the inverse of show_speed: 0 while showing speed, 1 while showing
        // pace.
        data.addUint8(KEY_SWAP_COLOURS,(byte)(show_speed?0:1));

        PebbleKit.sendDataToPebble(((Context) requester).getApplicationContext(), Constants.SPORTS_UUID, data);
    }

    public void toggleType()
    {
        // Flips the choice and resends at once, so the watch switches without waiting for new
        // data.
        show_speed = !show_speed;
        update();
    }

    public void startPebble()
    {
        PebbleKit.startAppOnPebble(((Context) requester).getApplicationContext(), Constants.SPORTS_UUID);
        // A Handler made with no arguments binds to the calling thread's Looper, so startPebble
        // must run on a thread that has one.
        final Handler handler = new Handler();

        final int KEY_BUTTON_PRESS = 4;

        // Kept in a field so that stopPebble can unregister this same receiver.
        this.data_handler = new PebbleKit.PebbleDataReceiver(Constants.SPORTS_UUID) {

            @Override
            public void receiveData(final Context context, final int transactionId, final PebbleDictionary data)
            {
                // Always ACK
                data.getUnsignedIntegerAsLong(KEY_BUTTON_PRESS).intValue();
                PebbleKit.sendAckToPebble(context, transactionId);
                // Posting moves the callback onto the thread that called startPebble instead of
                // running it inside the broadcast receiver.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requester.pebbleButtonPressed();
                    }
                });
            }
        };

        // Registered on the requester itself, not its application context, because stopPebble
        // unregisters through that same context.
        PebbleKit.registerReceivedDataHandler(((Context) requester), this.data_handler);

        Bitmap icon = BitmapFactory.decodeResource(((Context) requester).getResources(), R.drawable.pebble_icon);

        PebbleKit.customizeWatchApp(((Context) requester).getApplicationContext(), Constants.PebbleAppType.SPORTS, "ValreNia", icon);
    }

    public void stopPebble()
    {
        PebbleKit.closeAppOnPebble(((Context) requester).getApplicationContext(), Constants.SPORTS_UUID);
        // Guards against calling stopPebble before startPebble or calling it twice; nulling the
        // field makes a repeat call skip this block.
        if (this.data_handler != null) {
            ((Context) requester).unregisterReceiver(this.data_handler);
            this.data_handler = null;
        }
    }

    public boolean watchAvailable()
    {
        return PebbleKit.isWatchConnected(((Context) requester));
    }

}
