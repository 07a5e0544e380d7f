/*
 * Stand-in for Google Play services' ActivityRecognition, because the served client needs the
 * Google Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService).
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

	public static ActivityRecognitionClient getClient(Context context) {
		return new ActivityRecognitionClient();
	}
}
