// Plain stand-in for Play services' advertising id client: one random id for the device, kept in
// the stand-in's own preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdClient
{
	public static final class Info
	{
		private final String id;

		Info(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}

	/**
	 * Never throws, even on the main thread, which Play services' version refuses.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("google-ads-id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).apply();
		}
		return new Info(id);
	}
}
