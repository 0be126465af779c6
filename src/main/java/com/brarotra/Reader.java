/*
 * Gives static access to the app's packaged assets through the AssetManager of the activity passed
 * to Open. ReadToFile copies one asset to a file path, and ReadBytes loads one into memory. Both
 * log under the unity tag and return a failure value when Open has not run or reading fails. Close
 * drops the manager, which has the same effect as never calling Open.
 */
package com.brarotra;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Reader 
{
	private static AssetManager assetManager;
	
	public static void Open(Object instance)
	{
		// Only the first Open takes effect; later calls keep the manager already held. instance
		// must be an Activity or the cast throws.
		if (assetManager == null)
			assetManager = ((Activity)instance).getAssets();
	}
	
	public static boolean ReadToFile(String originPath, String targetFileName)
	{
		if (assetManager == null)
		{
			Log.e("unity", "assetManager is null");
			return false;
		}
		InputStream in = null;
	    OutputStream out = null;
	    try 
	    {
	    	in = assetManager.open(originPath);
	        	        
	        File outFile = new File(targetFileName);
	        out = new FileOutputStream(outFile);
	        
	        // Copies in 4096-byte chunks, and an existing target file is overwritten.
	        byte[] buffer = new byte[4096];
	        int read;
	        while((read = in.read(buffer)) != -1)
	        	out.write(buffer, 0, read);
	        
	        // The finally block still closes both streams before this true is returned. A close
	        // failure is only logged and does not change the result.
	        return true;
	    } 
	    catch(Exception e) 
	    {
	        Log.e("unity", "Copy file.", e);
	    }
	    finally
	    {
	    	if (in != null)
	    	{
		    	try
		    	{
		    		in.close();
		    	}
		        catch (Exception e)
		        {
		        	Log.e("unity", "Failed to close input steam.", e);
		        }
	    	}
	    	if (out != null)
	    	{
		    	try
		    	{
		    		out.close();
		    	}
		        catch (Exception e)
		        {
		        	Log.e("unity", "Failed to close output steam.", e);
		        }
	    	}
	    }
	    
	    
	    return false;
	}
	
	public static byte[] ReadBytes(String path)
	{
		if (assetManager == null)
		{
			Log.e("unity", "assetManager is null");
			return null;
		}
		byte[] bytes = null;
		InputStream in = null;
	    try 
	    {
	    	in = assetManager.open(path);
	        // The array is sized from available(). readFully then either fills it completely or
	        // throws, and a throw makes the result null.
	        int size = in.available();
	        bytes = new byte[size];
	        
	        new DataInputStream(in).readFully(bytes);
	    } 
	    catch(Exception e) 
	    {
	        Log.e("unity", "Copy file.", e);
	        bytes = null;
	    }
	    finally
	    {
	    	if (in != null)
	    	{
		    	try
		    	{
		    		in.close();
		    	}
		        catch (Exception e)
		        {
		        	Log.e("unity", "Failed to close input steam.", e);
		        }
	    	}
	    }
	    
	    return bytes;
	}
	
	public static void Close()
	{
		if (assetManager != null)
		{
			// After Close, every read fails until Open is called again. The AssetManager is the
			// activity's own, shared by the whole app, so it is let go, not closed.
			assetManager = null;
		}
	}
}
