// Plain stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib): events and the
// customer user id are written to the log instead of being sent, the install id and stored
// attribution live in the app's SharedPreferences, and a deep link's query parameters stand for
// the attribution the SDK's servers would resolve. The odd internal names are the ones that
// AttributionListener calls.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib
{
	public static final String TAG = "AppsFlyer";
	static final String PREFS = "appsflyer-data";

	/** The conversion listener the app set, or null. */
	public static AppsFlyerConversionListener ˏॱ;

	private static final AppsFlyerLib instance = new AppsFlyerLib();
	private String customerUserId;

	public static AppsFlyerLib getInstance()
	{
		return instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
	{
		Log.i(TAG, "event " + eventName + " " + eventValues + " customerUserId " + customerUserId);
	}

	public void setCustomerUserId(String id)
	{
		customerUserId = id;
	}

	public String getAppsFlyerUID(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null)
		{
			uid = UUID.randomUUID().toString();
			prefs.edit().putString("uid", uid).apply();
		}
		return uid;
	}

	public void sendDeepLinkData(Activity activity)
	{
		Uri link = activity.getIntent().getData();
		if (link == null)
			return;
		Map<String, String> data = new HashMap<String, String>();
		data.put("link", link.toString());
		Map<String, String> resolved = new HashMap<String, String>();
		for (String name : link.getQueryParameterNames())
			resolved.put(name, link.getQueryParameter(name));
		// Here attribution is resolved at once on the caller's thread; the SDK resolves it over
		// the network and calls back later.
		new AttributionListener(this, data, new WeakReference<Context>(activity)).ˋ(resolved);
	}

	static void access$8900(Context context, String key, String value)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	static void access$6100(Map<String, String> attributionData)
	{
		if (ˏॱ != null)
			ˏॱ.onAppOpenAttribution(attributionData);
	}
}
