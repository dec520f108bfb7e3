// Stand-in for the GCM client library's GCMRegistrar: asks Google's services framework
// to register or unregister the app, and keeps the ids in the app's preferences.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar
{
	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
	
	public static void register(Context context, String... senderIds)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		send(context, intent);
	}
	
	public static void unregister(Context context)
	{
		send(context, new Intent("com.google.android.c2dm.intent.UNREGISTER"));
	}
	
	private static void send(Context context, Intent intent)
	{
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}
	
	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString("regId", "");
	}
	
	static void setRegistrationId(Context context, String regId)
	{
		preferences(context).edit().putString("regId", regId).commit();
	}
	
	/**
	 * Reads only the stored flag, unlike the GCM library, which also reports false once the flag's
	 * on-server lifespan has expired.
	 */
	public static boolean isRegisteredOnServer(Context context)
	{
		return preferences(context).getBoolean("onServer", false);
	}
	
	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}
	
	public static void onDestroy(Context context)
	{
		//Nothing is held between calls
	}
}
