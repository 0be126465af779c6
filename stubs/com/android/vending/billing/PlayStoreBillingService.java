// Plain stand-in for the Play Store's billing service, the binder behind
// com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: billing is supported,
// SKU details come from the catalogue it is given (sku -> price), a known SKU gets a buy intent
// and an unknown one ITEM_UNAVAILABLE, nothing is owned, and a consume answers ITEM_NOT_OWNED.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	protected final Context context;
	protected final Map<String, String> catalogue;

	public PlayStoreBillingService(Context context, Map<String, String> catalogue)
	{
		this.context = context;
		this.catalogue = catalogue;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// apiVersion and type are ignored here; the Play Store's service can answer that billing
		// is unsupported for them.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		try
		{
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (catalogue.containsKey(sku))
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", catalogue.get(sku)).toString());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is ever set, so every
		// answer is a single final page.
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return RESULT_ITEM_NOT_OWNED;
	}
}
