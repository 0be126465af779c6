// Plain stand-in for Google Play services' Status, the result of a finished call.
package com.google.android.gms.common.api;

public final class Status
{
	public static final Status SUCCESS = new Status();
}
