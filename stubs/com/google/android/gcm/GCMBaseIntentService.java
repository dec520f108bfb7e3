// Stand-in for the GCM client library's GCMBaseIntentService: routes what GCM sends
// (registration results and messages) to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}
	
	@Override
	public void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
			onMessage(this, intent);
		else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			// A SERVICE_NOT_AVAILABLE error only calls onRecoverableError and its answer is
			// ignored, unlike the GCM library, which retries registration with backoff when it
			// returns true.
			String error = intent.getStringExtra("error");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, oldId);
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
				onRecoverableError(this, error);
			else if (error != null)
				onError(this, error);
		}
	}
	
	protected abstract void onMessage(Context context, Intent intent);
	
	protected abstract void onError(Context context, String errorId);
	
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}
	
	protected abstract void onRegistered(Context context, String regId);
	
	protected abstract void onUnregistered(Context context, String regId);
}
