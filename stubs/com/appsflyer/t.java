// Plain stand-in for the AppsFlyer SDK's internal callback type t.d, under the name
// AttributionListener uses: the SDK calls ˊ on failure and ˋ with the resolved attribution.
package com.appsflyer;

import java.util.Map;

public final class t
{
	public interface d
	{
		void ˊ(String error);

		void ˋ(Map<String, String> data);
	}
}
