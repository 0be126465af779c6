/*
 * Looks up the device advertising ID off the UI thread. If an ID is obtained, it goes to Unity
 * through GoogleBridge as a JSON message with act 102, err 1 and the ID in ext.
 */
package com.brarotra;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class AdvertisingIdTask extends AsyncTask<Void, Void, String>
{
	@Override 
	protected String doInBackground(Void... params)
	{
		AdvertisingIdClient.Info adInfo = null;
		try
		{
			adInfo = AdvertisingIdClient.
				getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		String advertId = null;
	    try 
	    {
	    	// A failed lookup leaves adInfo null, so the task returns null and onPostExecute sends
	    	// nothing at all.
	    	if (adInfo != null)
	    		advertId = adInfo.getId();
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();

	    }
	    return advertId;
	 }
	
	@Override 
	protected void onPostExecute(String result)
	{
		if (result != null)
		{
			JSONObject jo = new JSONObject();
			try
			{
				jo.put("act", 102);
				jo.put("err", 1);
				jo.put("ext", result);
				GoogleBridge.unity3dSendMessage(jo.toString());
			} catch (JSONException e) {}
		}
	}
}
