/*
 * Static bridge between Unity and Google Play billing that also handles event tracking and
 * referral and deep-link reporting. Every reply goes through unity3dSendMessage as a JSON string
 * whose act field names the operation and whose err field is 1 on success or negative on failure.
 * initProductList builds the shared IabHelper, and its setup callback sets billingSupported and
 * starts an inventory query; pay and consumeProduct depend on that state. Purchases that succeed,
 * or that the inventory reports as owned, are kept by SKU and reported with receipt and signature
 * until consumeProduct consumes them.
 */
package com.brarotra;

import android.content.Intent;
import android.content.IntentFilter;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.aoz.UnityPlayerActivity;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.googleplatform.GooglePromoCodeReceiver;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Inventory;
import com.brarotra.payments.checkout3v.Purchase;
import com.brarotra.payments.checkout3v.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{
	/**
	 * Not assigned in this class; its current value, possibly null, goes into each referral
	 * message from sendReferSource.
	 */
	public static String appsflyerId = null;
	
	/**
	 * Shared billing helper: initProductList replaces it and quit sets it to null, so each user in
	 * this class checks it for null first.
	 */
	static IabHelper mHelper;
	/**
	 * Unconsumed purchases keyed by SKU, so a second purchase with the same SKU replaces the
	 * first.
	 */
	static private HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	/**
	 * Target object and method for UnitySendMessage; both are null until initSDK or
	 * changeUnityListener runs.
	 */
	static private String U3DNotifyClass;
	static private String U3DNotifyMethod;
	/**
	 * True only after billing setup succeeds, and reset by quit; pay answers err -100 while it is
	 * false.
	 */
	static boolean billingSupported;
	/**
	 * Stays set after it is sent, so every later listener change sends it again.
	 */
	static private String referSource = null;
	static private GooglePromoCodeReceiver promoReceiver = null;
	
	// Callback for when a purchase is finished
    static private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            // On success the purchase is stored and every stored purchase is reported, staying
            // stored until consumeProduct consumes it. On failure Unity gets act 4 with err -200
            // and the billing message.
            if (result.isSuccess()) 
            {
            	addPurchase(purchase);
            	consumeAll();
            }
            else
            {
            	JSONObject jo = new JSONObject();
            	try {
    				jo.put("act", 4);
    				jo.put("err", -200);
    				jo.put("ext", result.getMessage());
    				unity3dSendMessage(jo.toString());
    			} catch (JSONException e) 
    			{
    			}
            }
        }
    };

    // Called when consumption is complete
    static private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            // Only a successful consume drops the purchase. After a failed one it stays stored and
            // is reported again by the next consumeAll.
            if (result.isSuccess()) 
            {
            	removePurchase(purchase);
            }
        }
    };
	
    public static void consumeProduct(final String productId)
    {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Does nothing when no purchase is stored for productId. An IllegalStateException
				// from the helper is ignored, and the purchase then stays stored.
				if (!purchases.isEmpty())
		    	{
		    		Purchase item = purchases.get(productId);
		    		if (item != null)
		    		{
		    			try
			    		{
		        			if (mHelper != null)
		        				mHelper.consumeAsync(item, mConsumeFinishedListener);
			    		}
			    		catch(IllegalStateException e)
			    		{
			    			
			    		}
		    		}
		    	}
			}
		});
    }

    public static void sendTrackingWithEvent(final String eventName, final String eventValue)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The value map has a single entry keyed by the event name. Any exception from
					// the tracking call is ignored.
					Map<String, Object> eventValues = new HashMap<String, Object>();
					eventValues.put(eventName, eventValue);
					AppsFlyerLib.getInstance().trackEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValues);
				}
				catch (Exception e)
				{
				}
			}
		});
	}
    
    public static void pay(final String orderId, final String packId, final int subscription)
    {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Stored purchases are reported again before each new attempt, even when billing
				// turns out to be unavailable.
				consumeAll();
				if (!billingSupported)
		    	{
			    	JSONObject jo = new JSONObject();
					try {
						jo.put("act", 4);
						jo.put("err", -100);
						unity3dSendMessage(jo.toString());
					} catch (JSONException e) 
					{
					}
		    		return;
		    	}
		    	// A launch is tried only when setup has finished and no other helper operation is
		    	// running; otherwise Unity gets act 4, err -200 at once. orderId is passed to the
		    	// flow, and checkWithServer later reports the purchase's developer payload as
		    	// orderid.
		    	if (mHelper != null && mHelper.isSetupDone() && !mHelper.asyncInProgress())
		    	{
		    		try
		    		{
			    		if (subscription == 1)
			    			mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity, packId, 2222, mPurchaseFinishedListener, orderId);
			    		else
			    			mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, packId, 2222, mPurchaseFinishedListener, orderId);
		    		}
		    		catch(Exception e)
		    		{
		    			JSONObject jo = new JSONObject();
						try {
							jo.put("act", 4);
							jo.put("err", -200);
							unity3dSendMessage(jo.toString());
						} catch (JSONException e1) 
						{
						}
		    		}
		    	}
		    	else
		    	{
		    		//failed
		    		JSONObject jo = new JSONObject();
					try {
						jo.put("act", 4);
						jo.put("err", -200);
						unity3dSendMessage(jo.toString());
					} catch (JSONException e) 
					{
					}
		    	}
			}
		});
    	
    }
    
    public static void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Activity results are ignored until billing setup has succeeded and while the helper is
    	// absent.
    	if (mHelper == null || !mHelper.isSetupDone() || !billingSupported)
			return;
    	mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    public static void quit()
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
		    	{
					// The receiver is unregistered and the helper disposed, and both fields are
					// nulled so a later initProductList starts afresh. The flag and map are
					// cleared even if teardown throws.
					if (promoReceiver != null)
					{
						UnityPlayer.currentActivity.unregisterReceiver(promoReceiver);
						promoReceiver = null;
					}
		    		if (mHelper != null)
		    		{
		    			mHelper.dispose();
		    			mHelper = null;
		    		}
		    	}
		    	catch (Exception e)
		    	{
		    		
		    	}
		    	billingSupported = false;
		    	purchases.clear();
			}
		});
    	
    }
    
    private static void addPurchase(Purchase purchase)
	{
		if (purchase != null)
			purchases.put(purchase.getSku(), purchase);
	}
	
	private static void removePurchase(Purchase purchase)
	{
		if (purchase != null)
			purchases.remove(purchase.getSku());
	}
	
    private static void checkWithServer(Purchase purchase)
    {
    	// Builds act 4, err 1 with pt google and the developer payload as orderid. ext holds a
    	// second JSON object, serialized to a string, with the original purchase JSON under d_rep
    	// and its signature under d_sig.
    	JSONObject jo = new JSONObject();
		try 
		{
			jo.put("act", 4);
			jo.put("err", 1);
			jo.put("pt", "google");
			jo.put("orderid",  purchase.getDeveloperPayload());
			
			{
				JSONObject extJo = new JSONObject();
				extJo.put("d_rep", purchase.getOriginalJson());
				extJo.put("d_sig", purchase.getSignature());
				jo.put("ext", extJo.toString());
			}
			unity3dSendMessage(jo.toString());
			
		} catch (JSONException e1) 
		{
		}
    }
    
    private static void consumeAll()
    {
    	if (!purchases.isEmpty())
    	{
    		// The values are copied to an array so the loop works on a snapshot. Nothing is
    		// consumed here: each stored purchase is only reported, and it stays stored.
    		Purchase[] purches = new Purchase[purchases.size()];
    		purchases.values().toArray(purches);
    		for (Purchase item : purches)
    		{
    			checkWithServer(item);
    		}
    	}
    }
    
    public static void queryInventory(boolean empty, final List<String> moreItemSkus)
    {
    	if (mHelper != null)
		{
    		// empty goes straight to the helper, and moreItemSkus are the SKUs whose details are
    		// asked for and later reported with prices.
    		mHelper.queryInventoryAsync(empty, moreItemSkus, new IabHelper.QueryInventoryFinishedListener() 
			{
				public void onQueryInventoryFinished(IabResult result,	Inventory inv) 
				{
					// A failed query, or a null inventory, ends here, so owned purchases are not
					// reported again in that case.
					if (result.isFailure())
					{
						return;
					}
					if (inv != null)
					{
						JSONArray array = new JSONArray();
						try
						{
							// Only SKUs that have details become entries, and an exception stops
							// the loop but keeps the entries built so far. For example, with SKUs
							// a,b,c where b has no details, Unity gets act 100 with products
							// [{sku:a,pri:…},{sku:c,pri:…}]. No message is sent when the array is
							// empty.
							for (String k : moreItemSkus)
							{
								SkuDetails sd = inv.getSkuDetails(k);
								if (sd != null)
								{
									JSONObject obj = new JSONObject();
									obj.put("sku", sd.getSku());
									obj.put("pri", sd.getPrice());
									array.put(obj);
								}
							}
						}
						catch(Exception e)
						{
							
						}
						if (array.length() > 0)
						{
							JSONObject jo = new JSONObject();
							try 
							{
								jo.put("act", 100);
								jo.put("err", 1);
								jo.put("products", array);
								unity3dSendMessage(jo.toString());
							}
							catch (JSONException e) 
							{
							}	
						}
					}
					else
						return;
					
					//consume failed items
					List<Purchase> purchases = inv.getAllPurchases();
					// Every purchase the inventory lists as owned is stored and reported again, so
					// a purchase left unconsumed earlier reaches Unity once more.
					for (Purchase purchase : purchases)
						addPurchase(purchase);
					consumeAll();
				}
			});
		}
    }

    static void unity3dSendMessage(String msg)
    {
    	// Sends to whatever class and method were set last; before initSDK or changeUnityListener
    	// both are null.
    	UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
    }
    
    private static void getGoogleAdID()
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The AsyncTask is created and started on the UI thread, and its result reaches
				// Unity later as a separate act 102 message.
				AdvertisingIdTask task = new AdvertisingIdTask();
		    	task.execute();
			}
		});
    }
    
    public static void initSDK(String name, String method)
    {
    	changeUnityListener(name, method);
    	
    	JSONObject jo = new JSONObject();
		try
		{
			jo.put("act", 1);
			jo.put("err", 1);
			
			// The act 1 reply is sent before the advertising ID arrives, because the ID comes
			// later from the background task.
			boolean supportGP = GoogleConnector.instance.isGooglePlayAvailable();
			jo.put("supportGP", supportGP);
			if (supportGP)
				getGoogleAdID();
			
			unity3dSendMessage(jo.toString());
		} catch (JSONException e)
		{
		}
    }
    
    public static String GetDeepLinkPath()
    {
    	// Returns an empty string rather than null when the activity holds no deep-link path.
    	if (UnityPlayerActivity.deepPath != null)
    		return UnityPlayerActivity.deepPath;
    	return "";
    }
    
    public static void setCustomUserId(final String uid)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AppsFlyerLib.getInstance().setCustomerUserId(uid);
				}
		    	catch (Exception ex)
		    	{
		    	}
			}
		});
    	
    }
    
    public static void initProductList(final String giftstr)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// create the helper, passing it our context and the public key to verify signatures with
				String key = "YOUR_BASE64_PUBLIC_KEY";

				// A helper left by an earlier call is disposed before the new one takes its place.
				if (mHelper != null)
					mHelper.dispose();
				mHelper = new IabHelper(UnityPlayer.currentActivity.getApplicationContext(), key);
				mHelper.enableDebugLogging(false);

				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							return;
						}
						// quit may have cleared mHelper while setup was running; in that case the
						// result is dropped and billing stays unsupported.
						if (mHelper == null)
							return;

						billingSupported = true;
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						if (promoReceiver == null)
						{
							// The null check above means the receiver is registered once and kept
							// until quit, even across repeated setups.
							IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
							promoReceiver = new GooglePromoCodeReceiver();
							UnityPlayer.currentActivity.registerReceiver(promoReceiver, filter);
						}
						
						List<String> additionalSkuList = new LinkedList<String>();
						String[] skus = null;
						// giftstr is a comma-separated SKU list: "a,b" gives [a, b]. A null
						// giftstr gives an empty list, which still runs the query, so owned
						// purchases are reported.
						if (giftstr != null)
							skus = giftstr.split(",");
						if (skus != null)
							for (String k : skus)
								additionalSkuList.add(k);
						queryInventory(true, additionalSkuList);
					}
				});
			}
		});
    }
    
    static void syncProductPrice(final String giftstr)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Unlike initProductList, this reuses the existing helper. It returns with no
				// message when billing is not ready or another helper operation is running.
				if (!billingSupported || mHelper == null || mHelper.asyncInProgress())
					return;
				if (promoReceiver == null)
				{
				    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				    promoReceiver = new GooglePromoCodeReceiver();
				    UnityPlayer.currentActivity.registerReceiver(promoReceiver, filter);
				}
				
				List<String> additionalSkuList = new LinkedList<String>();
				String[] skus = null;
				if (giftstr != null)
					skus = giftstr.split(",");
				if (skus != null)
					for (String k : skus)
						additionalSkuList.add(k);
				queryInventory(true, additionalSkuList);
			}
    	});
    }
    
    public static void changeUnityListener(String name, String method)
    {
    	// Changing the listener resends any stored referral source, so one that arrived before
    	// Unity registered still reaches it.
    	U3DNotifyClass = name;
    	U3DNotifyMethod = method;
        sendReferSource();
    }
    
    public static void setReferSource(String referSource)
	{
		GoogleBridge.referSource = referSource;
        sendReferSource();
	}
    
    private static void sendReferSource()
	{
		// Nothing is sent until both a referral source and a listener exist. The message is act
		// 101 with the source in ext, plus appsflyerId.
		if (referSource == null || U3DNotifyClass == null)
			return;
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put("act", 101);
			jo.put("err", 1);
			jo.put("ext", referSource);
			jo.put("appsflyerId", appsflyerId);
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) {}
		
	}
}
