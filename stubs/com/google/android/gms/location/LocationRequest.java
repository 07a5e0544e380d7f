/*
 * Stand-in for Google Play services' LocationRequest, because the served client needs the Google
 * Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService); the stand-in fused client asks Android's LocationManager with the
 * same settings.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = android.location.LocationRequest.QUALITY_HIGH_ACCURACY;

	private int priority = PRIORITY_HIGH_ACCURACY;
	private long interval;
	private long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public LocationRequest setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	android.location.LocationRequest toPlatformRequest() {
		return new android.location.LocationRequest.Builder(interval)
				.setQuality(priority)
				.setMinUpdateIntervalMillis(fastestInterval)
				.build();
	}
}
