// Plain stand-in for Google Play services' availability check: it asks the device's package
// manager for the Play services package and compares its version with the one required here.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;

	public static int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			// A disabled Play services package still gives SUCCESS in this stub, unlike Play
			// services, which reports SERVICE_DISABLED.
			long version = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).getLongVersionCode();
			return version < GOOGLE_PLAY_SERVICES_VERSION_CODE ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
