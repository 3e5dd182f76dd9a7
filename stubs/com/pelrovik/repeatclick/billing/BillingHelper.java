// Stand-in for the app store's in-app billing client, which can't be had here. It answers
// unpaid: set-up succeeds, the inventory holds no purchase and a purchase flow fails. Only a
// test's own call to setOwnedForTest makes it own an item.
package com.pelrovik.repeatclick.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BillingHelper {
    private static String ownedSku;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
    }

    /** For tests only: the store owns this item from now on, or nothing for null. */
    public static void setOwnedForTest(String sku) {
        ownedSku = sku;
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(true));
    }

    public void queryInventoryAsync(InventoryFinishedListener listener) throws BillingException {
        Map<String, Purchase> purchases = new HashMap<String, Purchase>();
        if (ownedSku != null) purchases.put(ownedSku, new Purchase(ownedSku));
        listener.onQueryInventoryFinished(new BillingResult(true), new Inventory(purchases));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) throws BillingException {
        boolean owned = sku.equals(ownedSku);
        listener.onPurchaseFinished(new BillingResult(owned), owned ? new Purchase(sku) : null);
    }

    /** No store activity is started here, so no result is ever this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public void dispose() {
    }
}
