// Stand-in for the Play Store's side of com.android.vending.billing.IInAppBillingService (the
// AIDL interface comes from the served anjlab library; the service behind it is not served).
// Written from BasePurchaseActivity's calls. It answers UNPAID: billing is supported, SKU details
// come back with a price, no purchase is owned, every buy request is refused and unknown tokens
// cannot be consumed. Only a test's own call to grantPurchase(sku) adds an owned purchase.
// The start or a test registers it for the bind intent
// "com.android.vending.billing.InAppBillingService.BIND" (package com.android.vending).
package billingstub;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends Service {

    // Response codes of the in-app billing API, version 3.
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String PRICE = "$0.99";

    /** One owned purchase: its SKU and its purchase data JSON. */
    private static final class Owned {
        final String sku;
        final String json;

        Owned(String sku, String json) {
            this.sku = sku;
            this.json = json;
        }
    }

    // Owned purchases by purchase token. Empty unless a test called grantPurchase.
    private static final Map<String, Owned> owned = new LinkedHashMap<>();

    /**
     * Test-only: makes the current user own sku (a paid purchase), as if it had been bought.
     * Returns the purchase token.
     */
    public static String grantPurchase(String sku) {
        String token = "standin-" + UUID.randomUUID();
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "STANDIN." + token);
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", "");
            data.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (owned) {
            owned.put(token, new Owned(sku, data.toString()));
        }
        return token;
    }

    /** Back to unpaid: forgets every owned purchase. */
    public static void reset() {
        synchronized (owned) {
            owned.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder();
    }

    /** The service's binder; also usable on its own where a binder is registered directly. */
    public static class BillingBinder extends IInAppBillingService.Stub {

        private static boolean supported(int apiVersion, String type) {
            return apiVersion >= 3 && "inapp".equals(type);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (!supported(apiVersion, type) || skus == null) {
                result.putInt("RESPONSE_CODE", skus == null ? RESULT_DEVELOPER_ERROR : RESULT_BILLING_UNAVAILABLE);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                JSONObject item = new JSONObject();
                try {
                    item.put("productId", sku);
                    item.put("type", type);
                    item.put("price", PRICE);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(item.toString());
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return refuseBuy(sku);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                                String type, String developerPayload) {
            return refuseBuy(newSku);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                              String developerPayload, Bundle extraParams) {
            return refuseBuy(sku);
        }

        /** No payment can be made here: an owned SKU is reported owned, any other unavailable. */
        private static Bundle refuseBuy(String sku) {
            boolean isOwned = false;
            synchronized (owned) {
                for (Owned o : owned.values()) {
                    isOwned |= o.sku.equals(sku);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", isOwned ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            if (!supported(apiVersion, type)) {
                result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return result;
            }
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (Owned o : owned.values()) {
                    data.add(o.json);
                    signatures.add(""); // no signing key here
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                         Bundle extraParams) {
            return getPurchases(apiVersion, packageName, type, continuationToken);
        }

        /** Consumes an owned purchase; unknown tokens are refused. */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }

        /** Reserved slot of the interface: nothing behind it. */
        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return RESULT_BILLING_UNAVAILABLE;
        }
    }
}
