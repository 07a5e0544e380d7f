/*
 * Stand-in for Google Play services' LocationResult, because the served client needs the Google
 * Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): the fixes one update delivers.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

	private final List<Location> locations;

	LocationResult(List<Location> locations) {
		this.locations = locations;
	}

	public List<Location> getLocations() {
		return locations;
	}
}
