/*
 * Robolectric tests of the AppsFlyer side of the app: deep-link attribution stored in shared
 * preferences, passing on an attribution failure, install referrers sent to Unity, and event
 * tracking logged by the SDK. Every test starts from Unity.launch, with a link or with null.
 * AppsFlyerLib.ˏॱ is static, so the test that sets it puts null back.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;
import com.brarotra.Unity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest
{
	private static String stored(Context context)
	{
		// Returns null when no attribution has been written yet.
		return context.getSharedPreferences(AppsFlyerLib.PREFS, Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
	}

	@Test
	public void deepLinkAttributionIsStored() throws Exception
	{
		// Both the full link and each of its query parameters end up as keys of the stored JSON.
		Activity activity = Unity.launch("brarotra://open/level?campaign=spring&af_sub1=x");
		JSONObject attribution = new JSONObject(stored(activity));
		assertEquals("brarotra://open/level?campaign=spring&af_sub1=x", attribution.getString("link"));
		assertEquals("spring", attribution.getString("campaign"));
		assertEquals("x", attribution.getString("af_sub1"));
	}

	@Test
	public void failureIsPassedOnOnlyToASetListener() throws Exception
	{
		Activity activity = Unity.launch(null);
		Map<String, String> data = new HashMap<String, String>();
		data.put("link", "brarotra://open");
		// With AppsFlyerLib.ˏοॱ set to null, calling ˊ with "timeout" stores nothing.
		AppsFlyerLib.ˏॱ = null;
		new AttributionListener(AppsFlyerLib.getInstance(), data, new WeakReference<Context>(activity)).ˊ("timeout");
		assertNull(stored(activity));

		final String[] failure = new String[1];
		AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener()
		{
			public void onAppOpenAttribution(Map<String, String> attributionData)
			{
			}

			public void onAttributionFailure(String error)
			{
				failure[0] = error;
			}
		};
		// With a listener set, the same call passes "timeout" to onAttributionFailure and stores
		// the data's link.
		new AttributionListener(AppsFlyerLib.getInstance(), data, new WeakReference<Context>(activity)).ˊ("timeout");
		// Reset before the assertions, so later tests find it null even if an assertion fails.
		AppsFlyerLib.ˏॱ = null;
		assertEquals("timeout", failure[0]);
		assertEquals("brarotra://open", new JSONObject(stored(activity)).getString("link"));
	}

	private static JSONObject refer(Activity activity, String referrer) throws Exception
	{
		// The main looper is idled so the broadcast is delivered before the messages are read; the
		// result is the last message sent under 101, or null if none was sent.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		ShadowLooper.idleMainLooper();
		List<JSONObject> sent = Unity.acts(101);
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void installReferrerReachesUnityOnceListenerIsSet() throws Exception
	{
		Activity activity = Unity.launch(null);
		// A referrer that arrives before changeUnityListener sends nothing yet; once the listener
		// is set, the held referrer arrives with utm_source and camel_u_id joined as "ab;42".
		assertNull(refer(activity, "utm_source=ab&camel_u_id=42"));
		GoogleBridge.changeUnityListener("Bridge", "OnMessage");
		JSONObject sent = Unity.await(101, 1);
		assertEquals("ab;42", sent.getString("ext"));
		assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), sent.getString("appsflyerId"));
		// The referrer is percent-encoded; its pid and c values come out joined by "|".
		assertEquals("x|y", refer(activity, "pid%3Dx%26c%3Dy").getString("ext"));
		// A broadcast with no referrer extra still sends a message, with the ext value asserted
		// here.
		assertEquals("cgnature", refer(activity, null).getString("ext"));
	}

	@Test
	public void trackingReachesTheSdk() throws Exception
	{
		Unity.launch(null);
		GoogleBridge.setCustomUserId("u1");
		GoogleBridge.sendTrackingWithEvent("level", "3");
		// The first log line under AppsFlyerLib.TAG must name the event, its values and the custom
		// user id set just before.
		String sent = ShadowLog.getLogsForTag(AppsFlyerLib.TAG).get(0).msg;
		assertTrue(sent, sent.contains("level {level=3} customerUserId u1"));
	}
}
