/*
 * Stand-in for Google Play services' LocationCallback, because the served client needs the Google
 * Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

	public abstract void onLocationResult(LocationResult locationResult);
}
