/*
 * Tells the push server about a GCM registration id through HTTP POSTs, and records in
 * GCMRegistrar whether the server now holds that id.
 */
package com.obdevo.adventure;

import android.content.Context;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

public class ServerRegistration
{
	//The app's push server; a test points it at a server on this machine
	static String serverUrl = "http://games.example/push/";
	
	public static boolean register(Context context, String regId)
	{
		String result = new HttpPostClient(serverUrl + "register?regId=" + Uri.encode(regId)).sendPost();
		// A null or empty reply counts as failure and leaves the on-server flag as it was, while
		// unregister sets the flag to false whatever the reply.
		if (result == null || result.equals("")) return false;
		GCMRegistrar.setRegisteredOnServer(context, true);
		return true;
	}
	
	public static void unregister(Context context, String regId)
	{
		new HttpPostClient(serverUrl + "unregister?regId=" + Uri.encode(regId)).sendPost();
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
