// Plain stand-in for Google Play services' GoogleApiClient: sign-in takes the device's first Google
// account (AccountManager, type com.google); without one the connection fails with SIGN_IN_REQUIRED,
// whose resolution is the system's account chooser. Results arrive on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public static final String ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context context;

		public Builder(Context context)
		{
			this.context = context;
		}

		/** Every API of the stand-in is there once signed in. */
		public Builder addApi(Api api)
		{
			// The API is ignored in this stub, while Play services records it and its build throws
			// if none was added.
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context);
		}
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private boolean connecting;
	private Account account;

	private GoogleApiClient(Context context)
	{
		this.context = context;
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks)
	{
		// Replaces any earlier callbacks, unlike Play services, which keeps several and calls
		// onConnected at once when already connected.
		this.callbacks = callbacks;
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener)
	{
		this.failedListener = listener;
	}

	public void connect()
	{
		if (connecting || account != null)
			return;
		connecting = true;
		handler.post(new Runnable()
		{
			public void run()
			{
				if (!connecting)
					return;
				connecting = false;
				Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0)
				{
					account = accounts[0];
					if (callbacks != null)
						callbacks.onConnected(null);
				}
				else if (failedListener != null)
				{
					Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE}, null, null, null, null);
					PendingIntent resolution = PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
				}
			}
		});
	}

	public void disconnect()
	{
		connecting = false;
		account = null;
	}

	public boolean isConnected()
	{
		return account != null;
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	/** The signed-in account, or null; what Plus and Games of the stand-in read. */
	public Account getAccount()
	{
		return account;
	}

	/** Forgets the signed-in account; the result is delivered once that is done. */
	public PendingResult<Status> clearDefaultAccountAndReconnect()
	{
		// This stub only disconnects, while Play services also reconnects and asks the user to
		// pick an account again.
		disconnect();
		return new PendingResult<Status>(Status.SUCCESS);
	}
}
