/*
 * Stand-in for Google Play services' ActivityTransition, because the served client needs the
 * Google Play services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): one activity type (a DetectedActivity constant) and whether it is
 * entered or left.
 */
package com.google.android.gms.location;

public class ActivityTransition {

	public static final int ACTIVITY_TRANSITION_ENTER = 0;

	final int activityType;
	final int transitionType;

	ActivityTransition(int activityType, int transitionType) {
		this.activityType = activityType;
		this.transitionType = transitionType;
	}

	public static class Builder {
		private int activityType;
		private int transitionType;

		public Builder setActivityType(int activityType) {
			this.activityType = activityType;
			return this;
		}

		public Builder setActivityTransition(int transitionType) {
			this.transitionType = transitionType;
			return this;
		}

		public ActivityTransition build() {
			return new ActivityTransition(activityType, transitionType);
		}
	}
}
