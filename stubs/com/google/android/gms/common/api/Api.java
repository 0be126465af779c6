// Plain stand-in for a Google Play services API token that GoogleApiClient.Builder takes.
package com.google.android.gms.common.api;

public final class Api
{
	private final String name;

	public Api(String name)
	{
		this.name = name;
	}
}
