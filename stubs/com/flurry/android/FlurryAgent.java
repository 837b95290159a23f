package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which is not served with this API. It sends nothing
 * anywhere: it only logs each session's start and end under the tag "FlurryAgent".
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session end: " + context.getClass().getSimpleName());
	}
}
