// Stand-in for the analytics agent: logs each session's start and end.
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

public final class SessionTracker
{
	public static void onResume(Context context)
	{
		Log.i("SessionTracker", "Session started: " + context.getClass().getName());
	}
	
	public static void onPause(Context context)
	{
		Log.i("SessionTracker", "Session ended: " + context.getClass().getName());
	}
}
