/*
 * Stand-in for Google Play services' DetectedActivity, because the served client needs the Google
 * Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): the activity types it names.
 */
package com.google.android.gms.location;

public class DetectedActivity {

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int WALKING = 5;
	public static final int RUNNING = 6;
}
