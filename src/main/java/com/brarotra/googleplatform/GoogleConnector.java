/*
 * Singleton wrapper around a GoogleApiClient set up for Google+ sign-in and Play Games, driven
 * from Unity through UnityPlayer.currentActivity. The static errorcode gates most calls: only
 * ConnectionResult.SUCCESS allows API use, and SERVICE_VERSION_UPDATE_REQUIRED makes the internal
 * check show an upgrade dialog. connectGoogle builds the client once, then either reports an
 * already known player ID to the login callback or starts connecting; onConnected reports the ID
 * once the connection is up. Profile, leaderboard and achievement calls first check canInvokeAPI,
 * and they do nothing or return null while the client is not connected.
 */
package com.brarotra.googleplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.unity3d.player.UnityPlayer;

public class GoogleConnector {
	public interface GoogleLoginCallback {
		void onLoginFinished(String googleId);
	}

	/**
	 * Play services status compared against ConnectionResult constants; it is public, static and
	 * mutable, and its initial 0 equals ConnectionResult.SUCCESS.
	 */
	public static int errorcode = 0;
	public static final GoogleConnector instance = new GoogleConnector();
	/**
	 * Receives the player ID after a login; while it is null, login results are dropped.
	 */
	private GoogleLoginCallback loginCallback;
	private GoogleApiClient mGoogleApiClient;

	private GoogleConnector() {
	}

	/**
	 * True only when Play services are usable and the client exists and is connected; the
	 * availability check can itself post the upgrade dialog.
	 */
	private boolean canInvokeAPI() {
		return isGooglePlayAvailableInternal() && mGoogleApiClient != null
				&& mGoogleApiClient.isConnected();
	}

	/**
	 * Returns true only for SUCCESS. For SERVICE_VERSION_UPDATE_REQUIRED it returns false and
	 * posts a dialog on the UI thread whose OK button opens the Play Store page for Google Play
	 * services; this happens on every call, so each gated call made in that state can show the
	 * dialog again.
	 */
	private boolean isGooglePlayAvailableInternal() {
		boolean ret = false;
		try {
			ret = errorcode == ConnectionResult.SUCCESS;
			if (errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && UnityPlayer.currentActivity != null) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogInterface.OnClickListener goUpgradeCallback = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
								UnityPlayer.currentActivity.startActivity(goToMarket);
							}
						};
						AlertDialog alert = new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("Upgrade").setIcon(android.R.drawable.ic_dialog_info).setMessage("Need Upgrade Google Play Service from https://play.google.com/store/apps/details?id=com.google.android.gms").setCancelable(true).setPositiveButton(android.R.string.ok, goUpgradeCallback).setNegativeButton(android.R.string.no, null).create();
						alert.show();
					}
				});
			}
		} catch (Exception ex) {
			Log.e("G+", ex.getMessage());
		}
		return ret;
	}

	public void cleanDefaultAccount() {
		if (canInvokeAPI()) {
			// The disconnect runs only once clearing the account completes, while Games.signOut
			// below is issued straight away with the client still connected.
			mGoogleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					mGoogleApiClient.disconnect();
				}
			});
			Games.signOut(mGoogleApiClient);
		}
	}

	public void connectGoogle() {
		if (isGooglePlayAvailableInternal()) {
			// The client and its listeners are built only once and reused by later calls.
			if (mGoogleApiClient == null) {
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
						UnityPlayer.currentActivity);
				builder.addApi(Plus.API);
				builder.addScope(Plus.SCOPE_PLUS_LOGIN);

				// google games
				builder.addApi(Games.API);
				builder.addScope(Games.SCOPE_GAMES);

				mGoogleApiClient = builder.build();
				GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						String playerId = getGoogleId();
						if (loginCallback != null) {
							loginCallback.onLoginFinished(playerId);
						}
					}

					@Override
					public void onConnectionSuspended(int cause) {
					}
				};
				mGoogleApiClient.registerConnectionCallbacks(callbacks);
				GoogleApiClient.OnConnectionFailedListener listener = new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						// Only resolvable failures are handled: the resolution UI starts with
						// request code 2223, and if its intent cannot be sent, a plain reconnect
						// is tried unless one is already running. Unresolvable failures are
						// ignored.
						if (result.hasResolution()) {
							try {
								int REQUEST_CODE_RESOLVING = 2223;
								result.startResolutionForResult(
										UnityPlayer.currentActivity,
										REQUEST_CODE_RESOLVING);
							} catch (IntentSender.SendIntentException ex) {
								if (mGoogleApiClient != null
										&& !mGoogleApiClient.isConnecting()) {
									mGoogleApiClient.connect();
								}
							}
						}
					}
				};

				mGoogleApiClient.registerConnectionFailedListener(listener);
			}

			// While a connect is in progress nothing happens here, because onConnected will report
			// the ID. getGoogleId returns null unless the client is connected, so a non-empty ID
			// means the user is already signed in and the callback fires at once; otherwise a
			// connect is started.
			if (!mGoogleApiClient.isConnecting()) {
				String playerId = getGoogleId();
				if (playerId != null && playerId.length() > 0) {
					if (loginCallback != null) {
						loginCallback.onLoginFinished(playerId);
					}
				} else {
					mGoogleApiClient.connect();
				}
			}
		}
	}

	public void disconnectGoogle() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	public String getDisplayName() {
		String ret = null;
		if (canInvokeAPI()) {
			Person current = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			if (current != null) {
				ret = current.getDisplayName();
			}
		}
		return ret;
	}

	/**
	 * Connecting is checked before connected, so a connect in progress reports connecting; having
	 * no client yet counts as disconnected.
	 */
	public ConnectState getGoogleConnectState() {
		if (mGoogleApiClient == null) {
			return ConnectState.disconnected;
		} else if (mGoogleApiClient.isConnecting()) {
			return ConnectState.connecting;
		} else {
			return mGoogleApiClient.isConnected() ? ConnectState.connected
					: ConnectState.disconnected;
		}
	}

	public String getGoogleId() {
		String ret = null;
		if (canInvokeAPI()) {
			Person current = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			if (current != null) {
				ret = current.getId();
			}
		}
		return ret;
	}

	/**
	 * Unlike isGooglePlayAvailableInternal, this also counts SERVICE_VERSION_UPDATE_REQUIRED as
	 * available and never shows a dialog.
	 */
	public boolean isGooglePlayAvailable() {
		return errorcode == ConnectionResult.SUCCESS
				|| errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}

	public void sendGoogleLeaderBoardScore(String leaderBoardId, int score) {
		if (canInvokeAPI()) {
            // The score is submitted without waiting for a result.
            Games.Leaderboards.submitScore(mGoogleApiClient, leaderBoardId, score);
        }
	}

	public void setLoginCallback(GoogleLoginCallback callback) {
		this.loginCallback = callback;
	}

	public void showGoogleAchievementUI() {
		if (canInvokeAPI()) {
			// Opens the achievements screen with request code 12346; the leaderboard screen below
			// uses 12345.
			UnityPlayer.currentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 12346);
		}
	}

	public void showGoogleLeaderBoard() {
		if (canInvokeAPI()) {
			UnityPlayer.currentActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 12345);
		}
	}

	public void unlockGoogleAchievement(String achievementId) {
		if (canInvokeAPI()) {
			Games.Achievements.unlock(mGoogleApiClient, achievementId);
		}
	}
}
