/*
 * Stand-in for Google Play services' FusedLocationProviderClient, because the served client needs
 * the Google Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): it takes its fixes from Android's LocationManager, GPS provider (so
 * a run can feed positions through Robolectric's ShadowLocationManager), and hands each one to the
 * callback as a LocationResult on the looper given.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	private final LocationManager locationManager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationListener listener = location -> callback.onLocationResult(
				new LocationResult(Collections.singletonList(location)));
		listeners.put(callback, listener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.toPlatformRequest(),
				new Handler(looper)::post, listener);
	}

	/** Stops the updates to the callback; a callback that gets none is left as it is. */
	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}
}
