/*
 * Robolectric tests of GoogleBridge billing against fake Play Store services installed through
 * Unity.installBilling. The messages sent to Unity are read back with Unity.acts and Unity.await,
 * and the tests assert on their err and ext fields. paidDevice replaces the bridge's helper with
 * one built on the store's own key, so its purchases verify; payFailures keeps the bridge's
 * helper, whose key does not match the store's signatures.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.PlayStoreBillingService;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private Activity activity;

	/** The activity, with this billing service on the device as the Play Store's. */
	private void device(IBinder store) throws Exception
	{
		activity = Unity.launch(null);
		// The Unity listener is set before billing is installed.
		GoogleBridge.changeUnityListener("Bridge", "OnMessage");
		Unity.installBilling(store);
	}

	/** Behind the licence check: GoogleBridge's helper replaced by one with the store's test key. */
	private PaidBillingService paidDevice() throws Exception
	{
		PaidBillingService store = new PaidBillingService(RuntimeEnvironment.getApplication());
		device(store);
		GoogleBridge.mHelper = new IabHelper(activity, store.publicKey());
		// startSetup binds asynchronously; idling the main looper runs the connection callback, so
		// billingSupported is set before paidDevice returns.
		GoogleBridge.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				GoogleBridge.billingSupported = result.isSuccess();
			}
		});
		ShadowLooper.idleMainLooper();
		return store;
	}

	private static JSONObject lastPay() throws Exception
	{
		List<JSONObject> pays = Unity.acts(4);
		return pays.get(pays.size() - 1);
	}

	/**
	 * Counts the pay messages with err 1; the later tests expect a verified purchase to be
	 * reported with that value.
	 */
	private static int verified() throws Exception
	{
		int n = 0;
		for (JSONObject pay : Unity.acts(4))
			n += pay.getInt("err") == 1 ? 1 : 0;
		return n;
	}

	@Test
	public void productListAfterSetup() throws Exception
	{
		// With no store service, pay reports err -100.
		device(null);
		GoogleBridge.initProductList("a,b,x");
		Unity.settle();
		GoogleBridge.pay("o0", "a", 0);
		assertEquals(-100, lastPay().getInt("err"));

		// Three SKUs are asked for but only two products come back, each carrying its formatted
		// price.
		device(new PlayStoreBillingService(RuntimeEnvironment.getApplication(), PaidBillingService.CATALOGUE));
		GoogleBridge.initProductList("a,b,x");
		JSONArray products = Unity.await(100, 1).getJSONArray("products");
		assertEquals(2, products.length());
		assertEquals("a", products.getJSONObject(0).getString("sku"));
		assertEquals("$0.99", products.getJSONObject(0).getString("pri"));
		assertEquals("$1.99", products.getJSONObject(1).getString("pri"));
		GoogleBridge.syncProductPrice("b");
		// syncProductPrice sends a second products message that holds only b.
		assertEquals("b", Unity.await(100, 2).getJSONArray("products").getJSONObject(0).getString("sku"));
	}

	@Test
	public void payFailures() throws Exception
	{
		PaidBillingService store = new PaidBillingService(RuntimeEnvironment.getApplication());
		device(store);
		GoogleBridge.initProductList("a");
		Unity.await(100, 1);

		// A third argument of 1 starts request code 2222, and the buy screen receives the order id
		// as developerPayload and the type "subs".
		GoogleBridge.pay("o1", "a", 1);
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(2222, buy.requestCode);
		buy.send();
		Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("o1", screen.getStringExtra("developerPayload"));
		assertEquals("subs", screen.getStringExtra("type"));
		// A second pay while the first purchase flow still awaits its result gets err -200.
		GoogleBridge.pay("o2", "b", 0);
		assertEquals(-200, lastPay().getInt("err"));
		// A canceled result with null data reaches handleActivityResult, whose message contains
		// "User canceled".
		shadowOf(activity).callOnActivityResult(2222, Activity.RESULT_CANCELED, null);
		assertTrue(lastPay().getString("ext"), lastPay().getString("ext").contains("User canceled"));

		// A SKU the store does not sell fails at getBuyIntent, giving "Unable to buy item x".
		GoogleBridge.pay("o3", "x", 0);
		assertTrue(lastPay().getString("ext").contains("Unable to buy item x"));

		GoogleBridge.pay("o4", "a", 0);
		// The store signs this purchase, but the bridge's own key cannot verify it: err -200, and
		// no err 1 message is sent.
		shadowOf(activity).callOnActivityResult(2222, Activity.RESULT_OK, store.buy("a", "o4"));
		assertEquals(-200, lastPay().getInt("err"));
		assertTrue(lastPay().getString("ext").contains("Signature verification failed"));
		assertEquals(0, verified());
	}

	@Test
	public void verifiedPurchaseIsReportedUntilConsumed() throws Exception
	{
		PaidBillingService store = paidDevice();
		GoogleBridge.pay("o5", "a", 0);
		shadowOf(activity).callOnActivityResult(2222, Activity.RESULT_OK, store.buy("a", "o5"));
		JSONObject pay = lastPay();
		// The ext field of the verified purchase holds the store's signed JSON as d_rep and a
		// non-empty signature as d_sig.
		assertEquals(1, pay.getInt("err"));
		assertEquals("google", pay.getString("pt"));
		assertEquals("o5", pay.getString("orderid"));
		JSONObject ext = new JSONObject(pay.getString("ext"));
		assertEquals(store.owned.get(0), ext.getString("d_rep"));
		assertTrue(ext.getString("d_sig").length() > 0);

		// After consumeProduct the store owns nothing, and the next pay leaves the count of err 1
		// messages at one.
		GoogleBridge.consumeProduct("a");
		Unity.settle();
		assertTrue(store.owned.isEmpty());
		GoogleBridge.pay("o6", "b", 0);
		assertEquals(1, verified());
	}

	@Test
	public void promoCodeIsReportedUntilQuit() throws Exception
	{
		PaidBillingService store = paidDevice();
		GoogleBridge.syncProductPrice("a");
		Unity.await(100, 1);
		// A purchase made outside the game, with an empty payload, is reported once the
		// purchases-updated broadcast reaches GooglePromoCodeReceiver.
		store.buy("promo", "");
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		Unity.await(4, 1);
		assertEquals(1, verified());

		// After quit, pay reports err -100, and a further purchases-updated broadcast adds no err
		// 1 message.
		GoogleBridge.quit();
		GoogleBridge.pay("o7", "a", 0);
		assertEquals(-100, lastPay().getInt("err"));
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		Unity.settle();
		assertEquals(1, verified());
	}
}
