/*
 * Stand-in for Crashlytics' prompt data (not served by any registry): c is what the prompt shows.
 */
package com.crashlytics.android.internal;

public class aX {
	public final String c;

	public aX(String c) {
		this.c = c;
	}
}
