// Plain stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): an empty view the
// activity shows, and UnitySendMessage written to the log under one tag instead of reaching C#.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public static final String TAG = "UnitySendMessage";
	public static Activity currentActivity;

	public UnityPlayer(Context context)
	{
		super(context);
		if (context instanceof Activity)
			currentActivity = (Activity) context;
	}

	/** Logged as "gameObject\tmethod\tmessage". */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, gameObject + "\t" + method + "\t" + message);
	}
}
