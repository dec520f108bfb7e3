// Stand-in for the Facebook SDK's share dialog: hands the link, picture and description
// to the device's share targets.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FacebookDialog
{
	public static class PendingCall
	{
	}
	
	private final Activity activity;
	private final Intent intent;
	
	private FacebookDialog(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}
	
	/**
	 * Starts a plain ACTION_SEND share with the link as text, unlike the SDK, which opens the
	 * Facebook app's share dialog.
	 */
	public PendingCall present()
	{
		activity.startActivity(intent);
		return new PendingCall();
	}
	
	public static class ShareDialogBuilder
	{
		private final Activity activity;
		private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		
		public ShareDialogBuilder(Activity activity)
		{
			this.activity = activity;
		}
		
		public ShareDialogBuilder setLink(String link)
		{
			intent.putExtra(Intent.EXTRA_TEXT, link);
			return this;
		}
		
		public ShareDialogBuilder setPicture(String picture)
		{
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(picture));
			return this;
		}
		
		public ShareDialogBuilder setDescription(String description)
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, description);
			return this;
		}
		
		public FacebookDialog build()
		{
			return new FacebookDialog(activity, intent);
		}
	}
}
