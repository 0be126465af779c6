/*
 * Lets Unity drive Google sign-in, leaderboards and achievements through GoogleConnector.instance,
 * and reports back as JSON messages to the class and method given to initSDK. Each command is
 * posted to the UI thread before it reaches the connector. Login results come back through a
 * callback registered on each login call. handleActivityResult reacts by request code to the
 * results of sign-in resolution and of the achievement and leaderboard screens.
 */
package com.brarotra;

import android.app.Activity;
import android.content.Intent;

import com.brarotra.googleplatform.ConnectState;
import com.brarotra.googleplatform.GoogleConnector;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusBridge
{	
	/**
	 * Separate from GoogleBridge's listener, so messages from this class reach Unity only after
	 * its own initSDK has run.
	 */
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	
	
	public static void handleActivityResult(int request, int response, Intent data)
    {
        switch (request) 
        {
	        // sign-in resolution
	        case 2223:
	        	// Retries the connection after the user has resolved the sign-in problem, unless
	        	// an attempt is already running. Any other response is ignored.
	        	if (response == Activity.RESULT_OK)
	        	{
	        		if (GoogleConnector.instance.getGoogleConnectState() != ConnectState.connecting)
	        			GoogleConnector.instance.connectGoogle();
	        	}
            break;
            
            // achievement and leaderboard UI
            case 12345:
            case 12346:
                // reconnect required
                if (response == 10001) 
                {
                	// The connector is disconnected and Unity is told with act 3, err 1. Any other
                	// response from these screens is ignored.
                	GoogleConnector.instance.disconnectGoogle();
                	JSONObject jo = new JSONObject();
                	try 
                	{
                    	jo.put("act", 3);
						jo.put("err", 1);
						unity3dSendMessage(jo.toString());
					} 
                	catch (JSONException e) {}
                }
            break;
            
        }
    }

	private static void unity3dSendMessage(String msg)
	{
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
	}
	
	public static void initSDK(String name, String method)
	{
		U3DNotifyClass = name;
    	U3DNotifyMethod = method;
    	
    	JSONObject jo = new JSONObject();
		try
		{
			jo.put("act", 1);
			jo.put("err", 1);
			// Unlike GoogleBridge.initSDK, this reply does not start an advertising ID lookup.
			jo.put("supportGP", GoogleConnector.instance.isGooglePlayAvailable());
			unity3dSendMessage(jo.toString());
		} catch (JSONException e)
		{
			return;
		}
	}
	
	public static void login()
	{
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
    			// The callback is set again before every connect, so each finished login is
    			// reported through notifyGoogleLoginResult.
    			GoogleConnector.instance.setLoginCallback(googleLoginCallback);
    			GoogleConnector.instance.connectGoogle();
			}
		});
		
		
		
	}
	
	public static void logout()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.disconnectGoogle();
			}
		});
	}
	
	public static void sendGoogleLeaderBoardScore(final String leaderboardId, final int score)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.sendGoogleLeaderBoardScore(leaderboardId, score);
			}
		});
	}
	
	public static void unlockGoogleAchievement(final String id)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.unlockGoogleAchievement(id);
			}
		});
	}
	
	public static void cleanDefaultAccount()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.cleanDefaultAccount();
			}
		});
	}
	
	public static void showGoogleAchievement()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.showGoogleAchievementUI();
			}
		});
	}
	
	public static void showGoogleLeaderBoard()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.showGoogleLeaderBoard();
			}
		});
	}
	
	public static void quit()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleConnector.instance.disconnectGoogle();
			}
		});
	}
	
	public static void notifyGoogleLoginResult(boolean finished, String ext)
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("act", 2);
			// When finished, err is 1 and ext holds the player ID; otherwise err is -200 and there
			// is no ext.
			jo.put("err", finished ? 1 : -200);
			if (finished)
				jo.put("ext", ext);
			unity3dSendMessage(jo.toString());
		} catch (JSONException e)
		{
		}
	}

	/**
	 * Reports each finished login as a success with the given player ID. The -200 branch of
	 * notifyGoogleLoginResult is reached only through direct callers.
	 */
	private static GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback()
	{
		public void onLoginFinished(String playerId)
		{
			notifyGoogleLoginResult(true, playerId);
		}
	};
}
