/*
 * Runs the whole plug-in flow once and prints, rather than asserts, what reached Unity. Play
 * services and a billing service selling two SKUs are installed before the deep-link launch. The
 * bridges are then called in the order C# would call them. The awaits block until the init, login
 * and advertising-id messages have arrived, so the printout is complete.
 */
package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: Android (Robolectric) launches UnityPlayerActivity from a deep link on a
 * device with Play services, a Google account and the Play billing stand-in, then Unity's C# calls
 * the bridges. Prints what Unity receives and the deep-link path.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		// Version 9000000 counts as current; GoogleTest shows that version 1 makes login offer an
		// upgrade instead.
		Unity.installPlayServices(9000000);
		Map<String, String> catalogue = new HashMap<String, String>();
		catalogue.put("gems_100", "$0.99");
		catalogue.put("gems_500", "$3.99");
		// The catalogue's SKUs match the list passed to initProductList below, so both get SKU
		// details.
		Unity.installBilling(new PlayStoreBillingService(RuntimeEnvironment.getApplication(), catalogue));

		Activity activity = Unity.launch("brarotra://open/level?campaign=spring");
		// The account is added after launch but before login, so login finds it and succeeds
		// without a resolution.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));

		GoogleBridge.initSDK("GoogleBridge", "OnMessage");
		GooglePlusBridge.initSDK("GooglePlusBridge", "OnMessage");
		GoogleBridge.initProductList("gems_100,gems_500");
		GooglePlusBridge.login();
		// Acts 100, 2 and 102 are waited for in turn; act 2 is the login result and act 102
		// carries the advertising id.
		Unity.await(100, 1);
		Unity.await(2, 1);
		Unity.await(102, 1);

		// Each log entry is "object\tmethod\tjson"; the tabs become spaces only for a readable
		// printout.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			System.out.println("UnitySendMessage " + item.msg.replace('\t', ' '));
		System.out.println("GetDeepLinkPath: " + GoogleBridge.GetDeepLinkPath());
	}
}
