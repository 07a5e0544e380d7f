/*
 * Stand-in for Google Play services' ActivityTransitionRequest, because the served client needs
 * the Google Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): the transitions to be told about.
 */
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {

	final List<ActivityTransition> transitions;

	public ActivityTransitionRequest(List<ActivityTransition> transitions) {
		this.transitions = transitions;
	}
}
