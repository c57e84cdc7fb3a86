/*
 * Stand-in for the store's billing service (not served here): every product answers unpaid and a
 * purchase is never completed; only a test's own call to markPaid marks a product paid.
 */
package services;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;

public class BillingService {
    public final HashSet<String> paid = new HashSet<>();
    public boolean connected = false;

    public void connect() {
        connected = true;
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isPurchased(String productId) {
        return connected && paid.contains(productId);
    }

    public void launchPurchase(Activity activity, String productId) {
        Log.i("BillingService", "purchase of " + productId + " not completed");
    }

    /** For tests only. */
    public void markPaid(String productId) {
        paid.add(productId);
    }
}
