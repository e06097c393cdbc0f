package toptrack.com.toptrack.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases owned by the user, by SKU, as returned by queryInventoryAsync. Only purchases whose
 * signature was verified are kept.
 */
public class Inventory {

    final Map<String, BillingHelper.Purchase> purchases = new HashMap<>();

    void addPurchase(BillingHelper.Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
