/*
 * Turns the install referrer string delivered to this broadcast receiver into a channel value for
 * GoogleBridge.setReferSource. It falls back to "cgnature" when the referrer is empty or parsing
 * throws.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleReferReceiver extends BroadcastReceiver {
	private static final String default_channel = "cgnature";
	private static final String referrerSourceKey1 = "utm_source";
	private static final String referrerSourceKey2 = "pid";
	private static final String referrerSourceKey3 = "c";
	private static final String CamelUId = "camel_u_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra("referrer");
			if (referrer == null || referrer.length() == 0) {
				GoogleBridge.setReferSource(default_channel);
				return;
			}
			// The whole string is URL-decoded before it is split on "&" and "="; parts without a
			// value are dropped, only the text between the first and second "=" is kept, and for a
			// repeated key the last occurrence wins.
			referrer = URLDecoder.decode(referrer, "UTF-8");
			Map<String, String> map = new HashMap<String, String>();
			String[] parts = referrer.split("&");
			for (String part : parts) {
				String[] kv = part.split("=");
				if (kv.length >= 2) {
					map.put(kv[0], kv[1]);
				}
			}

			// utm_source takes precedence; otherwise pid is used, with c appended after "|"
			// (pid=net&c=spring gives "net|spring"), and c alone is ignored.
			String refer = map.get(referrerSourceKey1);
			if (refer == null) {
				refer = map.get(referrerSourceKey2);
				if (refer != null) {
					String source = map.get(referrerSourceKey3);
					if (source != null) {
						refer += ("|" + source);
					}
				}
			}
			if (refer == null) {
				refer = default_channel;
			}

			// A camel_u_id of two or more characters is appended after ";", even to the default
			// channel: utm_source=ads&camel_u_id=42 gives "ads;42".
			String uId = map.get(CamelUId);
			if (uId != null && uId.length() > 1) {
				refer += (";" + uId);
			}
			GoogleBridge.setReferSource(refer);
		} catch (Exception ex) {
			ex.printStackTrace();
			GoogleBridge.setReferSource(default_channel);
		}
	}
}
