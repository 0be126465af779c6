/*
 * Extends the unpaid billing service so purchases can be tested end to end. buy records a purchase
 * JSON in owned and returns the result intent a purchase screen would give. getPurchases adds
 * every owned purchase, signed with SHA1withRSA. consumePurchase removes the purchase whose token
 * matches. Each instance makes its own key pair, so the side that verifies signatures needs
 * publicKey() from that same instance.
 */
package com.brarotra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Tests only: the billing stand-in made paid. What it sells it owns, signed with the test's key. */
class PaidBillingService extends PlayStoreBillingService
{
	/**
	 * Shared by every instance; only "a" and "b" get SKU details and a buy intent from the parent
	 * class.
	 */
	static final Map<String, String> CATALOGUE = new HashMap<String, String>();
	static
	{
		CATALOGUE.put("a", "$0.99");
		CATALOGUE.put("b", "$1.99");
	}

	final KeyPair keys;
	final ArrayList<String> owned = new ArrayList<String>();

	PaidBillingService(Context context) throws Exception
	{
		super(context, CATALOGUE);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new 1024-bit RSA pair per instance, so signatures from one instance do not verify
		// against another's key.
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	String publicKey()
	{
		// The X.509-encoded public key, in Base64 with NO_WRAP so the result has no line breaks.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private String sign(String data) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		// The signature covers the UTF-8 bytes of this exact JSON string; any re-serialisation
		// that changes a character makes it fail to verify.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/** sku is paid for and owned; returns what the purchase screen hands back. */
	Intent buy(String sku, String payload) throws Exception
	{
		// The token is "token-" plus the SKU, for example "token-a". buy does not check the
		// catalogue, and buying one SKU twice stores two entries with the same token.
		String json = new JSONObject().put("productId", sku).put("developerPayload", payload).put("purchaseToken", "token-" + sku).toString();
		owned.add(json);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
		// Only "inapp" queries list owned purchases; any other type gets the parent's empty lists.
		if ("inapp".equals(type))
			for (String json : owned)
			{
				try
				{
					answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(json);
					answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(json));
				}
				catch (Exception e)
				{
					// Checked signing errors are wrapped because the overridden method cannot
					// declare them.
					throw new IllegalStateException(e);
				}
			}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (String json : owned)
			if (json.contains("\"" + purchaseToken + "\""))
			{
				owned.remove(json);
				return RESULT_OK;
			}
		// An unknown token falls through to the parent's ITEM_NOT_OWNED.
		return super.consumePurchase(apiVersion, packageName, purchaseToken);
	}
}
