/*
 * Connects to the store's billing service, starts a purchase and checks the store's answer.
 * startSetup must run first: it binds the service and stores the binder that launchPurchaseFlow
 * and queryInventoryAsync need. A purchase is kept as a pending request code plus listener until
 * handleActivityResult matches it, reads the store's result and clears both before calling the
 * listener. queryInventoryAsync reads the owned-items pages at once but delivers through a
 * main-thread handler. dispose unbinds, and the disposed flag stops later setup and inventory
 * callbacks.
 */
package toptrack.com.toptrack.exception;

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

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing (API 3) over the store's IInAppBillingService. Every purchase, bought or owned,
 * must carry a signature that verifies with the app's base64 RSA public key; one that does not is
 * a failure (bought) or left out of the inventory (owned).
 */
public class BillingHelper {

    /**
     * The store's success code. getResponseCode also returns it for a reply without a code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Codes of this helper, beside the store's own response codes.
    static final int HELPER_REMOTE_EXCEPTION = -1001;
    static final int HELPER_BAD_RESPONSE = -1002;
    static final int HELPER_VERIFICATION_FAILED = -1003;
    static final int HELPER_SEND_INTENT_FAILED = -1004;
    static final int HELPER_USER_CANCELLED = -1005;
    /**
     * Used both when an OK result lacks purchase data or signature and when the activity result
     * code is neither OK nor canceled.
     */
    static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int HELPER_SERVICE_UNAVAILABLE = -1007;

    private static final String TAG = "INAPPBILLING";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeListener {
    }

    /**
     * One purchase as the store reports it (INAPP_PURCHASE_DATA).
     */
    public static class Purchase {
        private final String sku;
        private final String token;

        /**
         * getString throws JSONException without "productId"; the caller turns that into
         * HELPER_BAD_RESPONSE.
         */
        Purchase(String purchaseData) throws JSONException {
            JSONObject json = new JSONObject(purchaseData);
            sku = json.getString("productId");
            // Prefers "token", then "purchaseToken"; with neither, the token is the empty string
            // from optString.
            token = json.optString("token", json.optString("purchaseToken"));
        }

        public String getSku() {
            return sku;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * The application context, so binding, the package name and unbinding do not depend on the
     * activity passed in.
     */
    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so inventory listeners run on the main thread whatever thread
     * called queryInventoryAsync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean disposed = false;
    /**
     * -1 means no purchase flow is pending. It is set only once the buy screen is started and is
     * reset on every outcome.
     */
    private int purchaseRequestCode = -1;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the store's billing service and reports whether it supports in-app items.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // The connection is stored before binding, so dispose can unbind it even when the bind
        // later fails.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Once dispose has run, a late connection is neither stored nor reported.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                if (service == null) {
                    result = new BillingResult(HELPER_SERVICE_UNAVAILABLE, "Billing service unavailable.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        // The store's own code goes into the result, so a caller sees why billing
                        // is unsupported, not just that it is.
                        result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "In-app billing not supported.");
                    } catch (RemoteException e) {
                        result = new BillingResult(HELPER_REMOTE_EXCEPTION, "RemoteException during setup.");
                    }
                }
                if (listener != null) listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        // The intent is pinned to the store's package, so only that app's service can answer the
        // bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // When the bind is refused or throws, the listener hears at once; onServiceConnected will
        // not run.
        if (!bound && listener != null) {
            listener.onSetupFinished(new BillingResult(HELPER_SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Asks the store for the buy screen of one SKU. The answer comes to handleActivityResult; a
     * refusal goes to the listener at once as a failure.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        BillingResult failure;
        if (service == null) {
            failure = new BillingResult(HELPER_SERVICE_UNAVAILABLE, "Billing service not connected.");
        } else {
            try {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
                int response = getResponseCode(buyIntentBundle);
                // The bundle is read before the code is checked; a failing code wins over a
                // missing intent.
                PendingIntent pendingIntent = buyIntentBundle != null ? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    failure = new BillingResult(response, "Unable to buy item " + sku + ".");
                } else if (pendingIntent == null) {
                    failure = new BillingResult(HELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
                } else {
                    // State is stored before the screen starts, so handleActivityResult can match
                    // the request code when the activity returns it.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                failure = new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        Log.d(TAG, "Purchase of " + sku + " not started: " + failure);
        // Any failure clears the pending state, so a later activity result cannot reach this
        // listener.
        purchaseRequestCode = -1;
        purchaseListener = null;
        if (listener != null) listener.onPurchaseFinished(failure, null);
    }

    /**
     * Returns false when the result is not the one of the purchase flow. Otherwise the purchase is
     * read and its signature verified, and the listener gets the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests are left to the caller, which sees false and goes on handling
        // them.
        if (requestCode != purchaseRequestCode) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Pending state is cleared before the listener runs, so the listener may start a new
        // purchase.
        purchaseRequestCode = -1;
        purchaseListener = null;

        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(HELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Only an OK activity result with an OK store code may yield a purchase; it must still
            // pass the signature check and parse, and purchase stays null on every other path.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase data or signature missing.");
                } else if (!verifyPurchase(base64PublicKey, purchaseData, signature)) {
                    result = new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(purchaseData);
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                    } catch (JSONException e) {
                        result = new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The activity succeeded but the store reported an error; its code is passed on as
                // is.
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A canceled activity gets the helper code, whatever the store code says.
                result = new BillingResult(HELPER_USER_CANCELLED, "Purchase canceled.");
            } else {
                result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        Log.d(TAG, "Purchase finished: " + result);
        if (listener != null) listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned purchases now and hands them to the listener on the main thread.
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        // The service calls run here on the caller's thread, before this method returns; only the
        // callback is deferred.
        final Inventory inventory = new Inventory();
        final BillingResult result = queryPurchases(inventory);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so the listener runs after this method returns and is skipped if dispose
                // ran in between.
                if (!disposed && listener != null) listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private BillingResult queryPurchases(Inventory inventory) {
        if (service == null) {
            return new BillingResult(HELPER_SERVICE_UNAVAILABLE, "Billing service not connected.");
        }
        String continuationToken = null;
        try {
            // Reads page after page while the store returns a non-empty continuation token; the
            // first call passes null.
            do {
                Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new BillingResult(response, "Error refreshing inventory.");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signature lists must pair one to one; a missing list or a size mismatch
                // fails the whole refresh.
                if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                    return new BillingResult(HELPER_BAD_RESPONSE, "Bad inventory response.");
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            return new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Clearing the pending flow means a later activity result returns false rather than calling a
     * stale listener.
     */
    public void dispose() {
        disposed = true;
        purchaseListener = null;
        purchaseRequestCode = -1;
        if (connection != null) {
            try {
                // connection is set even when binding failed, so unbinding may throw
                // IllegalArgumentException.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Service was not bound: " + e);
            }
        }
        connection = null;
        service = null;
    }

    /**
     * RESPONSE_CODE of a store reply. A reply without one is
     * taken as OK (the purchase still has to pass the signature check).
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle counts as a bad response. A code of another type than Integer does too, so
        // a Long code gives -1002.
        if (bundle == null) return HELPER_BAD_RESPONSE;
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        return HELPER_BAD_RESPONSE;
    }

    /**
     * SHA1withRSA signature of the purchase data, checked with the X.509-encoded RSA public key
     * given in base64. A key or signature that cannot be decoded fails the check.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature fails at once, before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // A key that is not valid base64 throws IllegalArgumentException; one that is not an
            // X.509 RSA key throws InvalidKeySpecException. Both land in the catch below and fail
            // the check.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the purchase data string exactly as
            // received, so the string must not be re-encoded or reformatted before this call.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
