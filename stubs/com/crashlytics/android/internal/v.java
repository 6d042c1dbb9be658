/*
 * Stand-in for Crashlytics' activity tracker (not served by any registry): a() is the instance,
 * d() the activity in front, known from the Application's activity lifecycle callbacks.
 */
package com.crashlytics.android.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class v implements Application.ActivityLifecycleCallbacks {
	private static final v INSTANCE = new v();

	private volatile Activity current;

	public static v a() {
		return INSTANCE;
	}

	/** The resumed activity, or null when none is in front. */
	public Activity d() {
		return current;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		current = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (current == activity) {
			current = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
