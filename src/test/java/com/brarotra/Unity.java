/*
 * Drives the plug-in under Robolectric and reads its output. launch resets static state by
 * reflection and builds UnityPlayerActivity from a MAIN or VIEW intent. The install helpers shape
 * the device, and messages, acts, await and settle read what reached Unity. A message is a log
 * entry under UnityPlayer.TAG whose third tab-separated field is a JSON object with an int act.
 * launch clears the log, so queries see only what came after the latest launch.
 */
package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.brarotra.aoz.UnityPlayerActivity;
import com.brarotra.googleplatform.GoogleConnector;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Test side of the hosts: Android launching the activity, and what Unity receives. */
public final class Unity
{
	/** Launches the activity as Android would, with a fresh plug-in state; link may be null. */
	public static UnityPlayerActivity launch(String link) throws Exception
	{
		// An earlier test's background task may still be running: let it end and drop what it sent.
		CountDownLatch drained = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so countDown runs only after any
		// earlier queued task has ended. The wait is capped at 5 seconds and a timeout is ignored.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(5, TimeUnit.SECONDS);
		// Idling runs whatever that task posted to the main thread now, so that the clear below
		// drops its messages too.
		shadowOf(Looper.getMainLooper()).idle();
		// The fields below are reset by reflection because the plug-in keeps them in statics that
		// outlive one activity. A renamed field makes getDeclaredField throw NoSuchFieldException.
		ShadowLog.clear();
		set(GoogleBridge.class, null, "U3DNotifyClass", null);
		set(GoogleBridge.class, null, "referSource", null);
		set(GoogleBridge.class, null, "promoReceiver", null);
		((Map<?, ?>) get(GoogleBridge.class, null, "purchases")).clear();
		// With mHelper null, settle sees no billing work until the new activity creates a helper.
		GoogleBridge.mHelper = null;
		GoogleBridge.billingSupported = false;
		set(GoogleConnector.class, GoogleConnector.instance, "mGoogleApiClient", null);
		set(Reader.class, null, "assetManager", null);
		// A null link gives ACTION_MAIN with no data; otherwise the activity gets ACTION_VIEW with
		// the parsed URI, as from a tapped deep link.
		Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
		// setup runs the lifecycle through create, start and resume, so init work started in those
		// callbacks is already under way on return.
		return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
	}

	/** The device holds Play services of this version. */
	public static void installPlayServices(int version)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		info.versionCode = version;
		// Installs a package named like Play services with this versionCode; tests use it before
		// launch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The Play Store's billing service on the device is this binder (none when null). */
	public static void installBilling(IBinder store)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService with an equal intent, including the com.android.vending package, is answered
		// with this component and binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
	}

	/** The messages Unity received so far, each a JSON object. */
	public static List<JSONObject> messages() throws Exception
	{
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			out.add(new JSONObject(item.msg.split("\t", 3)[2]));
		return out;
	}

	/** The messages with this act. */
	public static List<JSONObject> acts(int act) throws Exception
	{
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject m : messages())
			if (m.getInt("act") == act)
				out.add(m);
		return out;
	}

	/** Runs the main looper, waiting for background work, until count messages with this act came. */
	public static JSONObject await(int act, int count) throws Exception
	{
		// Up to 300 rounds of idling plus a 10 ms sleep, about 3 seconds, give background threads
		// time to post their results.
		for (int i = 0; i < 300 && acts(act).size() < count; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		List<JSONObject> got = acts(act);
		// count is 1-based, so count 2 returns the second message with that act. On failure the
		// error lists every message received.
		if (got.size() < count)
			throw new AssertionError("no act " + act + " #" + count + " in " + messages());
		return got.get(count - 1);
	}

	/** Lets background work finish, billing's included, and the main looper run. */
	public static void settle() throws Exception
	{
		// Since && binds tighter than ||, the loop always runs at least 20 rounds and then keeps
		// going while a billing helper reports async work, up to 300 rounds in all.
		for (int i = 0; i < 300 && (i < 20 || GoogleBridge.mHelper != null && GoogleBridge.mHelper.asyncInProgress()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static Object get(Class<?> type, Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on that exact class, not inherited ones;
		// owner is null for static fields.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void set(Class<?> type, Object owner, String name, Object value) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
