/*
 * Stand-in for Google Play services' ActivityTransitionEvent, because the served client needs the
 * Google Play services app on the device, which cannot run here. Written from the app's calls
 * (ActivityTransitionReceiver): one transition the recogniser saw.
 */
package com.google.android.gms.location;

public class ActivityTransitionEvent {

	private final int activityType;
	private final int transitionType;

	ActivityTransitionEvent(int activityType, int transitionType) {
		this.activityType = activityType;
		this.transitionType = transitionType;
	}

	public int getActivityType() {
		return activityType;
	}

	public int getTransitionType() {
		return transitionType;
	}
}
