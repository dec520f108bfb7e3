// Stand-in for the exit-ad library (an ad service: no ad is fetched): a dialog asking
// whether to leave; yes finishes the activity, no closes the dialog.
package com.example.adsexitlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ExitAdManager
{
	private final Activity activity;
	private AlertDialog dialog;
	
	public ExitAdManager(Activity activity)
	{
		this.activity = activity;
	}
	
	public void preload()
	{
		dialog = new AlertDialog.Builder(activity)
			.setMessage("Leave the game?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					activity.finish();
				}
			})
			.setNegativeButton("No", null)
			.create();
	}
	
	public void showExitDialog()
	{
		if (dialog == null) preload();
		dialog.show();
	}
}
