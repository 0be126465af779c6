/*
 * Reacts to a purchases-updated broadcast by asking GoogleBridge for a fresh inventory query. Any
 * IllegalStateException from that call is swallowed, so the broadcast is simply dropped.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.util.LinkedList;

/**
 * Receives com.android.vending.billing.PURCHASES_UPDATED, sent when a purchase was made outside the
 * game, such as a redeemed promo code, and has the owned purchases queried again so that they are
 * reported to Unity.
 */
public class GooglePromoCodeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// false asks for no SKU details, and the empty list adds no SKUs, so only owned
			// purchases are queried.
			GoogleBridge.queryInventory(false, new LinkedList<String>());
		} catch (IllegalStateException ex) {
			// Billing is not set up yet or busy with another operation; nothing is queried.
		}
	}
}
