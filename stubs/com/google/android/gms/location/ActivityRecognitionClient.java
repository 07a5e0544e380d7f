/*
 * Stand-in for Google Play services' ActivityRecognitionClient, because the served client needs
 * the Google Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): it keeps the transitions asked for and the PendingIntent to send
 * them to until they are removed, as the device's recogniser would. No recogniser runs here: a test sends the intent
 * itself, with the extras ActivityTransitionResult reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {

	ActivityTransitionRequest request;
	PendingIntent pendingIntent;

	public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
		this.request = request;
		this.pendingIntent = pendingIntent;
		return new Task<Void>(null);
	}

	public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
		if (pendingIntent.equals(this.pendingIntent)) {
			this.request = null;
			this.pendingIntent = null;
		}
		return new Task<Void>(null);
	}
}
