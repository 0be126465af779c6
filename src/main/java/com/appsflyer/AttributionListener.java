/*
 * Receives the two outcomes of a t.d request and merges any returned pairs into the attribution
 * map given to the constructor. On success, and on failure when AppsFlyerLib.ˏॱ is set, the map is
 * serialized to JSON and sent with the context.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AttributionListener implements t.d {
    private AppsFlyerLib lib;
    private Map attributionData;
    private WeakReference contextRef;

    AttributionListener(AppsFlyerLib lib, Map map, WeakReference ref) {
        this.lib = lib;
        this.attributionData = map;
        this.contextRef = ref;
    }

    private void sendAttribution(Map map) {
        // The context is held only through a weak reference, so once it has been collected the
        // send is skipped without error.
        Context ctx = (Context) this.contextRef.get();
        if (ctx != null) {
            AppsFlyerLib.access$8900(ctx, "deeplinkAttribution", new JSONObject(map).toString());
        }
    }

    // failure callback of t.d
    @Override
    public final void ˊ(String error) {
        if (AppsFlyerLib.ˏॱ != null) {
            sendAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    // success callback of t.d
    @Override
    public final void ˋ(Map<String, String> data) {
        // Incoming values overwrite entries with the same key, and the caller's map is changed in
        // place rather than copied.
        for (String key : data.keySet()) {
            this.attributionData.put(key, data.get(key));
        }
        sendAttribution(this.attributionData);
        AppsFlyerLib.access$6100(this.attributionData);
    }
}
