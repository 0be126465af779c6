/*
 * Drives in-app purchases through the bound billing service. startSetup must report success before
 * any other operation runs. launchPurchaseFlow opens the buy screen, and the hosting activity must
 * pass its result to handleActivityResult, which verifies and reports the purchase. consumeAsync
 * and queryInventoryAsync make their service calls on a new thread and report on the main thread
 * through finishAsync. All three share mAsyncInProgress, so starting a second operation while one
 * runs throws IllegalStateException, and dispose unbinds the service and silences reports still
 * pending.
 */
package com.brarotra.payments.checkout3v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing version 3 over the Play Store's IInAppBillingService. Only a purchase whose
 * signature verifies with the public key given here counts. One async operation runs at a time;
 * the listeners are called on the UI thread.
 */
public class IabHelper {
    /**
     * Of the store's response codes only OK and BILLING_UNAVAILABLE are named here; any other
     * store code is passed on to listeners unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Passed as the API version to every service call, including the support checks in startSetup.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private Context mContext;
    private final String mSignatureBase64;
    /**
     * Tied to the main looper, so finishAsync reports on the UI thread whichever thread posts to
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set only after the billing-support check succeeds, and cleared by dispose; checkSetupDone
     * gates every operation on it.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Decides whether subscription purchases and details are queried, and whether a subscription
     * purchase fails at once with -1009.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync; mAsyncOperation holds the running
     * operation's name for the error message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * These three are set only once a buy intent has been sent; handleActivityResult matches a
     * result against mRequestCode and mPurchaseListener.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so bindService and unbindService always run on the same
        // context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    /** Binds the Play Store's billing service and checks that in-app items are supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup blocks a second call; after a failed one mSetupDone stays false
        // and startSetup may be called again.
        if (mSetupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, so the listener never hears
                // about it.
                if (mDisposed)
                    return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required for setup to succeed; subscription support is
                    // only recorded and never fails setup.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // mSetupDone becomes true only here, after both checks have passed.
                mSetupDone = true;
                logDebug("Setup successful, subscriptions " + mSubscriptionsSupported);
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // Android rejects implicit service intents from version 5.0, so the Play Store package is
        // named explicitly.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, the listener is called at once on the caller's thread. mServiceConn
        // is cleared so that dispose does not unbind a connection that was never made.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only when a bind succeeded. Setting mDisposed makes a late onServiceConnected and
     * any pending finishAsync report do nothing.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // The async flag is raised before the subscription check and the service call, so every
        // failure path below must lower it again.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        // A subscription purchase on a device without subscription support fails without any
        // service call.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The request code, listener and item type are stored before the buy screen
                    // starts, and the async flag stays raised until handleActivityResult takes the
                    // result.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy item " + sku + ".");
            } catch (IntentSender.SendIntentException e) {
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        // The flag is lowered before the listener runs, so the listener may start another
        // operation.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the result of the purchase flow started with requestCode. Returns false for a result
     * that is not the helper's own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving after the listener has already been
        // taken, returns false and changes nothing.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and the async flag lowered before reporting, so a repeated
        // delivery of the same result is ignored.
        mPurchaseListener = null;
        flagEndAsync();

        Purchase purchase = null;
        IabResult result;
        // Missing data counts as a bad response, which matters only on RESULT_OK: RESULT_OK with
        // null data gives -1002, "Problem purchasing item."
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // Cancellation is checked first, then other result codes, and only then the store's
        // response code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
            } else {
                try {
                    // The Purchase is parsed before verification so its SKU can name a failure; an
                    // unverified purchase is set back to null, so the listener never receives it.
                    purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                    if (verifyPurchase(purchaseData, signature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + ".");
                        purchase = null;
                    }
                } catch (JSONException e) {
                    // Purchase JSON that cannot be parsed is reported as a bad response rather
                    // than thrown.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        // Only the service call runs on the new thread; the listener is called on the main thread.
        runAsync(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Both checks run on the caller's thread, so their IllegalStateException reaches the
        // caller directly.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        runAsync(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Each step runs only when the one before returned OK. The first failing code
                    // stops the chain and becomes the result: if the in-app purchase query returns
                    // 5, no subscription or details call is made and the result is 5, "Error
                    // refreshing inventory."
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported)
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && mSubscriptionsSupported)
                        response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // A partly filled inventory is discarded on failure, so listeners receive either a
                // full inventory or null.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app items are consumable, and a purchase without a token is rejected before any
        // service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.mItemType))
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.mItemType + "' can't be consumed.");
        if (TextUtils.isEmpty(purchase.mToken))
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Purchase is missing its token for sku " + purchase.getSku() + ".");
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
            if (response == BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Successful consume of sku " + purchase.getSku() + ".");
            return new IabResult(response, "Error consuming sku " + purchase.getSku() + ".");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku() + ".");
        }
    }

    /** Adds the owned purchases of one item type whose signature verifies. */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // A null token asks for the first page; the loop fetches further pages while the store
        // returns a non-empty continuation token.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseData == null || signatures == null)
                return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < purchaseData.size(); i++) {
                // A purchase that fails verification is logged and left out; it does not make the
                // query fail.
                if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
                    inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
                else
                    Log.w(TAG, "Purchase signature verification failed; not adding it.");
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
        // With no SKUs to ask about, no service call is made and the result is OK, so the
        // inventory holds purchases only.
        if (skus == null || skus.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        // The list is copied because putStringArrayList accepts only an ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null)
            return IABHELPER_BAD_RESPONSE;
        for (String json : list)
            inventory.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Checks the signature (SHA1withRSA, Base64) of the signed data with the helper's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded again on every call. Any failure, such as a malformed key, bad
            // Base64 or a missing algorithm, lands in the catch and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature is checked against the UTF-8 bytes of the purchase JSON exactly as the
            // store sent it.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /** A missing response code means OK, as the Play Store sends it. */
    private static int getResponseCode(Bundle b) {
        // A null bundle counts as OK in the same way as a missing code. Integer and Long codes are
        // both accepted, and any other type gives -1002.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number)
            return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Operations cannot nest: a second start throws and names both the new operation and the one
     * already running.
     */
    private void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void runAsync(Runnable work) {
        // Each operation gets its own new thread, named with TAG.
        new Thread(work, TAG).start();
    }

    /** Ends the async operation on the UI thread and reports there, unless disposed meanwhile. */
    private void finishAsync(final Runnable report) {
        mHandler.post(new Runnable() {
            public void run() {
                // The flag is lowered even after dispose, and before the report, so a listener may
                // start the next operation from inside its callback.
                flagEndAsync();
                if (!mDisposed)
                    report.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }
}
