// Plain stand-in for a Google Play services OAuth scope that GoogleApiClient.Builder takes.
package com.google.android.gms.common.api;

public final class Scope
{
	private final String uri;

	public Scope(String uri)
	{
		this.uri = uri;
	}
}
