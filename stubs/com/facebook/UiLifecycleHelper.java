// Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in service: no session is opened).
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
	public UiLifecycleHelper(Activity activity, Object callback)
	{
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
	}
	
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
	{
	}
}
