/*
 * Robolectric test that makes the same call on one prompt in four settings: with no activity, with
 * a running activity where a dialog button decides the answer, on a second instance built with
 * false, and after the activity finishes.
 */
package com.crashlytics.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.crashlytics.android.internal.aX;

import java.util.concurrent.FutureTask;

import jp.dorravel.lib.payment.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final aX prompt = new aX("Send the crash report?");

	/** The user answers the question with button; the report is sent from a worker thread. */
	private Object answer(m decision, int button) throws Exception {
		// Recorded so that the wait below ends only when a new dialog, not an earlier one, is the
		// latest.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The call runs in a FutureTask on another thread because this thread must keep idling the
		// main looper for the dialog to appear and be clicked.
		FutureTask<Object> sent = new FutureTask<Object>(() -> decision.a(prompt));
		new Thread(sent).start();
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prompt.c, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idles again until the task is done, so get returns at once.
		Host.idleUntil(sent::isDone);
		return sent.get();
	}

	@Test
	public void sendsOrAsksTheUser() throws Exception {
		m decision = new m(new Crashlytics(app, true));
		assertEquals(true, decision.a(prompt));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(true, answer(decision, DialogInterface.BUTTON_POSITIVE));
		assertEquals(false, answer(decision, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(true, new m(new Crashlytics(app, false)).a(prompt));

		activity.finish();
		assertEquals(true, decision.a(prompt));
	}
}
