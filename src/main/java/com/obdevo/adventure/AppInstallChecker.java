/*
 * Reports whether a package is installed by asking the package manager for its info; a not-found
 * exception gives false.
 */
package com.obdevo.adventure;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker
{
	public boolean isAppInstalled(String packageName, Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
