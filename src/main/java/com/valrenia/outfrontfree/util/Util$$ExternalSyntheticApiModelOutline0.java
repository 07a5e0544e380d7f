/*
 * Static forwarding methods that let app code reach newer Android platform calls through one
 * place: creating a NotificationChannel, checking a permission, reading the process name,
 * registering a BroadcastReceiver with a flags argument, and starting a foreground service with a
 * type. Every method except noOp passes its arguments unchanged to exactly one platform call and
 * returns that call's result. The overloads are told apart only by parameter types, and the object
 * to act on always comes first. No state is shared between the methods.
 */
package com.valrenia.outfrontfree.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.explore.Likers;
import com.valrenia.outfrontfree.view.explore.activity.Edit;
import com.valrenia.outfrontfree.view.explore.activity.Replay;
import com.valrenia.outfrontfree.view.explore.activity.data.Data;
import com.valrenia.outfrontfree.view.notifications.Notifications;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.tracking.Routes;
import com.valrenia.outfrontfree.view.tracking.Tracking;

/**
 * Callers choose an overload of m by the static type of the first argument, so one per activity,
 * service or application class is needed for the registerReceiver calls.
 */
public final /* synthetic */ class Util$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds a notification channel from an id, a user-visible name and an importance level, in
     * that argument order.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Has an empty body and has no effect when called.
     */
    public static /* synthetic */ void noOp() {
    }

    /**
     * Returns the permission check result for the service's own context, which is the platform's
     * granted or denied constant.
     */
    public static /* synthetic */ int m(OutFrontBackgroundService obj, String str) {
        return obj.checkSelfPermission(str);
    }

    /**
     * Same permission check as the service overload, but run against the Tracking activity's
     * context.
     */
    public static /* synthetic */ int m(Tracking obj, String str) {
        return obj.checkSelfPermission(str);
    }

    /**
     * A static call, so it needs no application instance and can run before one is set up.
     */
    public static /* synthetic */ String m() {
        return OutFrontApp.getProcessName();
    }

    /**
     * The final int is the receiver-registration flags value that the three-argument
     * registerReceiver lacks; the returned Intent is whatever the platform hands back for a
     * matching sticky broadcast.
     */
    public static /* synthetic */ Intent m(OutFrontApp obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(OutFrontBackgroundService obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * The last int is the foreground service type passed along with the notification id and
     * notification.
     */
    public static /* synthetic */ void m(OutFrontBackgroundService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static /* synthetic */ Intent m(Dashboard obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Explore obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Likers obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Edit obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Replay obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Data obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Notifications obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(RemotePage obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Routes obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(Tracking obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * SlidingActivity is the sliding-menu library's base activity, so this overload covers screens
     * built on it.
     */
    public static /* synthetic */ Intent m(SlidingActivity obj, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return obj.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
