/*
 * Starts the Unity player as the activity's whole content view, then stores three values in static
 * fields for other classes to read: the launch link's path, the Play Services availability code
 * and the AppsFlyer id. After that, AppsFlyer is asked to send its deep-link data.
 */
package com.brarotra.aoz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

/**
 * The program's start: shows the Unity player, keeps the deep link's path and hands activity
 * results to both bridges.
 */
public class UnityPlayerActivity extends Activity
{
	/**
	 * Static and overwritten on every onCreate, so it always holds the most recent launch's path.
	 */
	public static String deepPath;
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);

		Uri data = getIntent().getData();
		deepPath = data != null ? data.getPath() : null;

		GoogleConnector.errorcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		GoogleBridge.appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each result goes to both bridges in this order, whatever its request code.
		GoogleBridge.handleActivityResult(requestCode, resultCode, data);
		GooglePlusBridge.handleActivityResult(requestCode, resultCode, data);
	}
}
