/*
 * Robolectric tests of GoogleBridge and GooglePlusBridge, driven as Unity's C# would drive them.
 * Each test builds a device through device(), which installs Play services at a chosen version and
 * launches with both bridges initialised. The tests then read what Unity received through
 * Unity.acts and Unity.await, keyed by act number. Play services' presence and version decide
 * supportGP, whether act 102 with the advertising id is sent and whether login offers an upgrade.
 * An account in the AccountManager decides whether login succeeds at once or first starts a
 * sign-in resolution.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brarotra.googleplatform.ConnectState;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest
{
	private static final Account ACCOUNT = new Account("player@example.com", "com.google");

	/** A device with Play services of this version (none when 0), launched with the plug-in. */
	private static Activity device(int playServicesVersion) throws Exception
	{
		// With 0 no package is installed; the launch and both initSDK calls happen either way.
		if (playServicesVersion > 0)
			Unity.installPlayServices(playServicesVersion);
		Activity activity = Unity.launch(null);
		GoogleBridge.initSDK("Bridge", "OnMessage");
		GooglePlusBridge.initSDK("Plus", "OnMessage");
		return activity;
	}

	@Test
	public void initReportsPlayServicesAndAdvertisingId() throws Exception
	{
		Activity activity = device(9000000);
		// Each initSDK call sends one act 1 message, so acts(1) holds two, in call order.
		assertTrue(Unity.acts(1).get(0).getBoolean("supportGP"));
		assertTrue(Unity.acts(1).get(1).getBoolean("supportGP"));
		// Act 102 comes later from background work, hence await; the advertising-id client keeps
		// one id per device, so a second lookup must give the same id.
		String sent = Unity.await(102, 1).getString("ext");
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), sent);
	}

	@Test
	public void withoutPlayServicesNoAdvertisingId() throws Exception
	{
		device(0);
		assertFalse(Unity.acts(1).get(0).getBoolean("supportGP"));
		// Settling first means the missing act 102 is a real absence and not a message that has
		// yet to arrive.
		Unity.settle();
		assertTrue(Unity.acts(102).isEmpty());
	}

	@Test
	public void loginWithAccountAndAfterSignInResolution() throws Exception
	{
		Activity activity = device(9000000);
		GooglePlusBridge.login();
		ShadowLooper.idleMainLooper();
		// With no account, login sends no act 2 and starts an IntentSender resolution with request
		// code 2223 instead.
		assertTrue(Unity.acts(2).isEmpty());
		ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(2223, resolution.requestCode);

		shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
		// Adding the account and then returning RESULT_OK for 2223 must finish the login: act 2
		// with err 1 and the Google id as ext.
		shadowOf(activity).callOnActivityResult(2223, Activity.RESULT_OK, null);
		JSONObject login = Unity.await(2, 1);
		assertEquals(1, login.getInt("err"));
		assertEquals(GoogleConnector.instance.getGoogleId(), login.getString("ext"));
		assertEquals(ACCOUNT.name, GoogleConnector.instance.getDisplayName());

		GooglePlusBridge.logout();
		assertNull(GoogleConnector.instance.getDisplayName());
		// The failure notice is act 2 with err -200 and no ext at all; the string argument is not
		// forwarded. It is the second act 2, after the login.
		GooglePlusBridge.notifyGoogleLoginResult(false, "ignored");
		assertEquals(-200, Unity.acts(2).get(1).getInt("err"));
		assertFalse(Unity.acts(2).get(1).has("ext"));
	}

	@Test
	public void gamesReachPlayServicesOnlyWhileSignedIn() throws Exception
	{
		Activity activity = device(9000000);
		shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
		// Scores and achievements sent before sign-in must not reach the games screens; "early" is
		// checked as absent below.
		GooglePlusBridge.sendGoogleLeaderBoardScore("early", 9);
		GooglePlusBridge.unlockGoogleAchievement("early");
		GooglePlusBridge.login();
		Unity.await(2, 1);
		GooglePlusBridge.sendGoogleLeaderBoardScore("lb", 7);
		GooglePlusBridge.unlockGoogleAchievement("ach");

		GooglePlusBridge.showGoogleLeaderBoard();
		ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(12345, board.requestCode);
		HashMap<?, ?> scores = (HashMap<?, ?>) board.intent.getSerializableExtra("scores");
		// The int score 7 travels as a long, so 7L is compared; a plain 7 would not equal the Long
		// in the map.
		assertEquals(7L, scores.get("lb"));
		assertFalse(scores.containsKey("early"));
		GooglePlusBridge.showGoogleAchievement();
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(12346, achievements.requestCode);
		assertEquals(Arrays.asList("ach"), achievements.intent.getStringArrayListExtra("unlocked"));

		// A result of 10001 for the achievements screen (12346) must drop the connection and send
		// exactly one act 3.
		shadowOf(activity).callOnActivityResult(12346, 10001, null);
		assertEquals(ConnectState.disconnected, GoogleConnector.instance.getGoogleConnectState());
		assertEquals(1, Unity.acts(3).size());

		GooglePlusBridge.login();
		// Awaiting count 2 waits for the second login result, since the first act 2 is still in
		// the log.
		Unity.await(2, 2);
		GooglePlusBridge.cleanDefaultAccount();
		// cleanDefaultAccount's disconnect only shows after the main looper runs what it posted.
		ShadowLooper.idleMainLooper();
		assertEquals(ConnectState.disconnected, GoogleConnector.instance.getGoogleConnectState());
	}

	@Test
	public void outdatedPlayServicesOfferTheUpgrade() throws Exception
	{
		// Version 1 still reports supportGP, but login must then open an "Upgrade" dialog. Its
		// positive button must start an ACTION_VIEW on the Play Store's web page for
		// com.google.android.gms.
		Activity activity = device(1);
		assertTrue(Unity.acts(1).get(0).getBoolean("supportGP"));
		GooglePlusBridge.login();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms", market.getDataString());
	}
}
