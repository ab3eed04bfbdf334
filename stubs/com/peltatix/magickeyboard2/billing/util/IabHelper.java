// Stand-in for the in-app billing v3 helper (IabHelper): there is no store here, so nothing is owned and a purchase fails, unless a test marks a sku owned.
package com.peltatix.magickeyboard2.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // Skus the (absent) store holds as bought; only tests change it.
    private static final Set<String> ownedSkus = new HashSet<String>();

    public static synchronized void setOwnedForTest(String sku, boolean owned) {
        if (owned) {
            ownedSkus.add(sku);
        } else {
            ownedSkus.remove(sku);
        }
    }

    public IabHelper(Context context) {
    }

    public synchronized boolean isOwned(String sku) {
        return ownedSkus.contains(sku);
    }

    /**
     * Reports at once, on the caller's thread, with no purchase. The helper it imitates throws if
     * setup hasn't run, and otherwise opens the store's purchase screen.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        if (isOwned(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    // No store activity is ever started, so no result belongs to a purchase flow.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
