/*
 * Stand-in for Google Play services' Task, because the served client needs the Google Play
 * services app on the device, which cannot run here. Written from the app's calls
 * (OutFrontBackgroundService): the stand-in clients finish their work at once, so their tasks are
 * made finished, with a result, and a listener added is told straight away.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult result;

	/** A task that has succeeded with the result given. */
	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		listener.onSuccess(result);
		return this;
	}

	/** The task has succeeded, so the listener is never told of a failure. */
	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		return this;
	}
}
