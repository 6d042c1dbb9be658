/*
 * Stand-in for Crashlytics' callback type (not served by any registry), as com.crashlytics.android.m
 * implements it.
 */
package com.crashlytics.android.internal;

public interface aU {
	Object a(aX x);
}
