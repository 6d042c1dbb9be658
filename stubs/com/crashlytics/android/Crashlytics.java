/*
 * Stand-in for Crashlytics, which no package registry serves: only what com.crashlytics.android.m
 * calls. m() says whether to ask the user before a crash report is sent; access$1200 asks on the
 * activity in front and waits for the answer. Building one registers internal.v for the
 * Application's activity callbacks, so that v knows the activity in front.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.crashlytics.android.internal.v;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class Crashlytics {
	private final boolean shouldPrompt;

	public Crashlytics(Application application, boolean shouldPrompt) {
		this.shouldPrompt = shouldPrompt;
		application.registerActivityLifecycleCallbacks(v.a());
	}

	/** Whether the user is asked before a crash report is sent. */
	boolean m() {
		return shouldPrompt;
	}

	/**
	 * Shows the question on the activity's thread, waits for the user's answer and returns it
	 * (true: send). Called off the main thread, as the report is sent from a worker.
	 */
	static boolean access$1200(Crashlytics crashlytics, final Activity activity, final String message) {
		final CountDownLatch answered = new CountDownLatch(1);
		final AtomicBoolean send = new AtomicBoolean();
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				send.set(which == DialogInterface.BUTTON_POSITIVE);
				answered.countDown();
			}
		};
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
						.setPositiveButton("Send", listener).setNegativeButton("Don't send", listener).show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return send.get();
	}
}
