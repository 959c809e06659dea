/*
 * Runs the Purchase API against a BillingStandIn bound by AppLaunch.bindBilling before the app
 * starts. Methods are called through AppHost.invoke, and the test polls for the answer by caller
 * id. Each case is steered by adding products and marking items owned on the billing object, and
 * errors come back as strings with a numeric code and a message. The last test answers a purchase
 * through the activity result, as the store's purchase screen would.
 */
package com.fenmero.app.api.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingStandIn;

import jp.oblenex.gomanetsu.AppHost;
import jp.oblenex.gomanetsu.AppLaunch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final BillingStandIn billing = new BillingStandIn();
    private AppHost host;
    private int calls;

    @Before
    public void setUp() {
        // Bound before the app starts, so the app's bind with that intent reaches this object.
        AppLaunch.bindBilling(billing);
        host = AppHost.start(null);
    }

    @After
    public void pressBack() {
        host.activity.onBackPressed();
    }

    /**
     * Ids c1, c2 and so on keep each call's answer apart; the param is returned as whatever JSON
     * value it holds: an array, a string or an object.
     */
    private Object call(String method, String params) {
        String id = "c" + ++calls;
        host.invoke("Purchase", id, method, params);
        host.runUntil(() -> reply(id) != null);
        return reply(id).opt("param");
    }

    /**
     * A partialResponse is looked for first, then a response.
     */
    private JSONObject reply(String id) {
        JSONObject message = host.find("partialResponse", id);
        return message != null ? message : host.find("response", id);
    }

    @Test
    public void listsProductsAndRefusesPurchases() throws Exception {
        billing.addProduct("p1", "120", "Gem", "A gem");
        // p2 is unknown to the billing object, so only p1 is listed.
        JSONArray products = (JSONArray) call("getProducts", "{productIds:['p1','p2'],productType:'inapp'}");
        JSONObject p = products.getJSONObject(0);
        assertEquals("1 p1 120 Gem A gem", products.length() + " " + p.get("productId") + " " + p.get("price") + " " + p.get("name") + " " + p.get("description"));
        assertEquals("{code:0,message:'UNAVAILABLE'}", call("makePurchase", "{productId:'p1',productType:'inapp'}"));
        billing.markOwned("p1");
        assertEquals("{code:5,message:'ALREADY_OWNED'}", call("makePurchase", "{productId:'p1',productType:'inapp'}"));
    }

    @Test
    public void restoresAndConsumesOwnedItem() throws Exception {
        billing.markOwned("p1");
        // The owned item comes back with receipt token.p1; finishing it returns its purchaseId,
        // and finishing it again gives NOT_OWNED because it is no longer owned.
        JSONArray owned = (JSONArray) call("restorePurchase", "{productType:'inapp'}");
        JSONObject item = owned.getJSONObject(0);
        assertEquals("1 p1 token.p1", owned.length() + " " + item.get("productId") + " " + item.get("receipt"));
        String finish = "{purchaseId:'" + item.getString("purchaseId") + "'}";
        assertEquals(item.getString("purchaseId"), call("finishPurchase", finish));
        assertEquals("{code:6,message:'NOT_OWNED'}", call("finishPurchase", finish));
    }

    @Test
    public void answersThePurchaseActivityResult() throws Exception {
        AppLaunch.bindBilling(new BillingStandIn() { // a store that opens its purchase activity
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle buy = new Bundle();
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(host.activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return buy;
            }
        });
        ShadowActivity activity = shadowOf(host.activity);
        // Holds the previous request so each round waits for a new one; an array because the
        // lambda needs an effectively final variable.
        Object[] request = new Object[1];
        // RESULT_OK is -1 and RESULT_CANCELED is 0, so the caller ids become b-1 and b0.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            host.invoke("Purchase", "b" + result, "makePurchase", "{productId:'p1',productType:'inapp'}");
            host.runUntil(() -> activity.getLastIntentSenderRequest() != request[0]);
            request[0] = activity.getLastIntentSenderRequest();
            // RESPONSE_CODE is 0 in the OK round and 1 in the cancelled one; orderId is expected
            // back as purchaseId and purchaseToken as receipt.
            activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, result, // the store's answer
                    new Intent().putExtra("RESPONSE_CODE", result == Activity.RESULT_OK ? 0 : 1).putExtra("INAPP_PURCHASE_DATA", "{orderId:'o1',purchaseToken:'t1'}"));
        }
        JSONObject bought = host.await("partialResponse", "b-1").getJSONObject("param");
        assertEquals("o1 t1", bought.get("purchaseId") + " " + bought.get("receipt"));
        assertEquals("{code:4,message:'CANCELED'}", host.await("response", "b0").get("param"));
    }
}
