/*
 * Implements aU's single method: it answers true unless a current activity exists, is not
 * finishing and the Crashlytics instance's m() check passes.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;

final class m implements aU {
    private Crashlytics crashlytics;

    m(Crashlytics crashlytics) {
        this.crashlytics = crashlytics;
    }

    @Override
    public final Object a(aX x) {
        // Needs a current activity that is not finishing; otherwise answers true.
        final Activity activity = com.crashlytics.android.internal.v.a().d();

        if (activity != null && !activity.isFinishing()) {
            if(!crashlytics.m()) {
                return true;
            }

            // Only in that case does the answer come from Crashlytics, given the activity and the
            // argument's c field.
            return Crashlytics.access$1200(crashlytics, activity, x.c);
        } else {
            return true;
        }
    }
}
