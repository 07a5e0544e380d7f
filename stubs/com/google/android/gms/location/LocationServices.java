/*
 * Stand-in for Google Play services' LocationServices, because the served client needs the Google
 * Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
