/*
 * Stand-in for Google Play services' ActivityTransitionResult, because the served client needs the
 * Google Play services app on the device, which cannot run here. Written from the app's calls
 * (ActivityTransitionReceiver): the transition events the recogniser puts in the intent it sends.
 * Here they are two int array extras of the same length, one entry per event in order:
 * "activity_transition_activity_types" (DetectedActivity constants) and
 * "activity_transition_transition_types" (ActivityTransition.ACTIVITY_TRANSITION_ENTER, ...).
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {

	private static final String EXTRA_ACTIVITY_TYPES = "activity_transition_activity_types";
	private static final String EXTRA_TRANSITION_TYPES = "activity_transition_transition_types";

	private final List<ActivityTransitionEvent> transitionEvents;

	private ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
		this.transitionEvents = transitionEvents;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES) && intent.hasExtra(EXTRA_TRANSITION_TYPES);
	}

	public static ActivityTransitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		int[] activity_types = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
		int[] transition_types = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
		List<ActivityTransitionEvent> events = new ArrayList<>();
		for (int i = 0; i < activity_types.length; i++) {
			events.add(new ActivityTransitionEvent(activity_types[i], transition_types[i]));
		}
		return new ActivityTransitionResult(events);
	}

	public List<ActivityTransitionEvent> getTransitionEvents() {
		return transitionEvents;
	}
}
