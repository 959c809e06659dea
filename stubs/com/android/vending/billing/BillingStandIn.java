/*
 * Stand-in for the store's billing service (billing is not rebuilt here); it answers unpaid. It
 * starts with no products and nothing owned: only a test's own call adds a product or marks one
 * owned. No purchase goes through: getBuyIntent answers 7 (owned), 4 (unknown) or 3 (unavailable).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves billing answers from two in-memory maps; unlike the store's service, getPurchases adds no
 * INAPP_DATA_SIGNATURE_LIST, every call ignores apiVersion, packageName and type, and
 * consumePurchase finds the product whose token is "token." plus its id, drops it from owned and
 * answers 0, else 8.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    // productId -> details JSON, productId -> purchase data JSON
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>();

    public synchronized void addProduct(String productId, String price, String title, String description) {
        products.put(productId, json("productId", productId, "price", price, "title", title, "description", description));
    }

    public synchronized void markOwned(String productId) {
        owned.put(productId, json("orderId", "order." + productId, "purchaseToken", "token." + productId, "productId", productId));
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                if (products.containsKey(id)) {
                    details.add(products.get(id));
                }
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(owned.containsKey(sku) ? 7 : products.containsKey(sku) ? 3 : 4);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String id : owned.keySet()) {
            if (("token." + id).equals(purchaseToken)) {
                owned.remove(id);
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map).toString();
    }
}
