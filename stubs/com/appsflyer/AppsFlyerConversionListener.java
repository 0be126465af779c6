// Plain stand-in for the AppsFlyer SDK's conversion listener: only the callbacks this project's
// AttributionListener reaches.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener
{
	void onAppOpenAttribution(Map<String, String> attributionData);

	void onAttributionFailure(String error);
}
