/*
 * Exposes Google Play in-app billing to the web layer as getProducts, makePurchase, finishPurchase
 * and restorePurchase. Each call queues its work through runWithBillingService, which binds the
 * billing service on demand and runs the work on a single background thread once the service is
 * available. Results go back as a partial response or an error response under the callbackId.
 * State in CompanionObject is static and shared by all instances: the executor, the bound service,
 * the receipts map from order ids to purchase tokens, and the callbacks waiting on the buy flow.
 * makePurchase starts the buy activity and onActivityResult finishes it, while purchases and
 * restores record receipts that finishPurchase later consumes by purchaseId.
 */
package com.fenmero.app.api.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import com.fenmero.app.api.core.ApiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends ApiBase {

    private static final String TAG = "Fenmero_" + Purchase.class.getSimpleName();

    /**
     * Static so that the executor, the bound service and the maps outlive any one Purchase
     * instance.
     */
    private static class CompanionObject {
        private static CompanionObject INSTANCE = new CompanionObject();
        private ExecutorService executor = null;
        private IInAppBillingService billingService = null;
        /**
         * Filled by onActivityResult and restorePurchase with orderId to purchaseToken pairs;
         * finishPurchase reads and removes them.
         */
        private ConcurrentHashMap<String, String> receipts = new ConcurrentHashMap<>();
        /**
         * Maps getContextId() to the callbackId of the buy flow started from that context. There
         * is one entry per context, so a second purchase from the same context replaces the first.
         */
        private ConcurrentHashMap<String, String> pendingCallbacks = new ConcurrentHashMap<>();
    }

    private class PurchaseError {

    }

    public Purchase(Context context) {
        super(context);

        registerMethod("getProducts",    (String callbackId, JSONObject params) -> getProducts(callbackId, params));
        registerMethod("makePurchase",   (String callbackId, JSONObject params) -> makePurchase(callbackId, params));
        registerMethod("finishPurchase", (String callbackId, JSONObject params) -> finishPurchase(callbackId, params));
        registerMethod("restorePurchase", (String callbackId, JSONObject params) -> restorePurchase(callbackId, params));
    }

    /**
     * Request code for the buy activity; onActivityResult ignores results carrying any other code.
     */
    private int requestCode = 5;

    private interface OnBind {
        public void onBound(IInAppBillingService billingService);
    }

    /**
     * Held per instance, while the bound service is shared. It is guarded by the Purchase class
     * lock together with the executor.
     */
    private ServiceConnection serviceConnection = null;

    /**
     * Work always runs on the single executor thread, so calls are handled one at a time in
     * submission order. That thread binds if no service is known, then polls every 100 ms until
     * onServiceConnected stores one. That callback is delivered on the main thread, which is why
     * the wait must not happen there.
     */
    private void runWithBillingService(String callbackId, OnBind onBind) {
        synchronized (Purchase.class) {
            if (serviceConnection == null) {
                // A new connection starts with no service, so tasks wait until this connection
                // delivers one.
                CompanionObject.INSTANCE.billingService = null;
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        CompanionObject.INSTANCE.billingService = IInAppBillingService.Stub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // A disconnect clears the service, so the next task binds and waits again.
                        CompanionObject.INSTANCE.billingService = null;
                    }
                };
            }

            if (CompanionObject.INSTANCE.executor == null) {
                CompanionObject.INSTANCE.executor = Executors.newSingleThreadExecutor();
            }
        }

        CompanionObject.INSTANCE.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (CompanionObject.INSTANCE.billingService == null) {
                    // on first use, the serviceConnection is not bound to a service. Connect to the service.
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    // BIND_AUTO_CREATE starts the billing service if it isn't running.
                    context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }

                while (CompanionObject.INSTANCE.billingService == null) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        // Interruption, such as from shutdownNow in onBackPressed, restores the
                        // flag and cancels the web call instead of continuing to wait.
                        Thread.currentThread().interrupt();
                        // cancel in web.
                        sendCancel(callbackId);
                        return;
                    }
                }

                onBind.onBound(CompanionObject.INSTANCE.billingService);
            }
        });
    }

    /**
     * purchaseId takes precedence: its token is looked up in receipts, replacing any receipt
     * passed in. Otherwise the given receipt is consumed directly. The 3 in consumePurchase and
     * the other billing calls is the billing API version. With neither value present, code stays
     * -1 and the reply is an error with message CODE:-1.
     */
    private boolean finishPurchase(final String callbackId, JSONObject params) {

        runWithBillingService(callbackId, new OnBind() {
            @Override
            public void onBound(IInAppBillingService billingService) {
                String receipt = null;
                String purchaseId = null;

                try { purchaseId = params.getString("purchaseId"); } catch (Exception ignored) {}
                try { receipt = params.getString("receipt"); }       catch (Exception ignored) {}

                int code = -1;

                try {
                    if (purchaseId != null) {

                        receipt = CompanionObject.INSTANCE.receipts.get(purchaseId);

                        String packageName = context.getPackageName();
                        code = billingService.consumePurchase(3, packageName, receipt);

                    }
                    else if (receipt != null){
                        String packageName = context.getPackageName();
                        code = billingService.consumePurchase(3, packageName, receipt);
                    }

                    if (code == 0) {
                        if (purchaseId != null)
                            CompanionObject.INSTANCE.receipts.remove(purchaseId);


                        // On success the stored receipt is dropped and the purchaseId is returned;
                        // it is null when only a receipt was given.
                        sendPartialResponse(callbackId, purchaseId);
                        return;
                    }
                    else if (code == 8) {
                        // Billing code 8 means the item is not owned; it is reported to the web as
                        // code 6.
                        sendResponse(callbackId, "{code:6,message:'NOT_OWNED'}");
                        return;
                    } else {
                        sendResponse(callbackId, "{code:0,message:'CODE:" + code + "'}");
                    }
                }
                catch (Exception e) {
                    sendResponse(callbackId, "{code:0,message:'" + escapeString(e.toString()) + "'}");
                }
            }
        });

        return true;
    }

    private boolean getProducts(final String callbackId, final JSONObject params) {

        runWithBillingService(callbackId, new OnBind() {
            @Override
            public void onBound(IInAppBillingService billingService) {
                try {
                    String packageName = context.getPackageName();
                    // A missing productIds or productType, or a detail entry lacking any of the
                    // four fields read, throws and turns the whole call into an error response.
                    JSONArray idList = params.getJSONArray("productIds");
                    String productType = params.getString("productType");
                    ArrayList<String> ids = new ArrayList<String>();
                    for (int i = 0, len = idList.length(); i < len; ++i)
                        ids.add(idList.getString(i));

                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", ids);
                    Bundle skuDetails = billingService.getSkuDetails(3, packageName, productType, querySkus);

                    int response = skuDetails.getInt("RESPONSE_CODE");

                    ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();

                    // A non-zero RESPONSE_CODE is not an error here; the web receives an empty
                    // list.
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            for (String details : responseList) {

                                HashMap<String, Object> item = new HashMap<>();

                                JSONObject productJson = new JSONObject(details);

                                String productId = productJson.getString("productId");
                                String price = productJson.getString("price");
                                String title = productJson.getString("title");
                                String description = productJson.getString("description");

                                item.put("productId", productId);
                                item.put("price", price);
                                // The product title is sent under the key name, and each item is
                                // marked as coming from android.
                                item.put("name", title);
                                item.put("description", description);
                                item.put("os", "android");

                                results.add(item);
                            }
                        }
                    }

                    sendPartialResponse(callbackId, results);
                }
                catch (Exception e) {
                    sendResponse(callbackId, "{code:0,message:'" + escapeString(e.toString()) + "'}");
                }
            }
        });

        return true;
    }

    private boolean makePurchase(final String callbackId, final JSONObject params) {
        runWithBillingService(callbackId, new OnBind() {
            @Override
            public void onBound(IInAppBillingService billingService) {
                try {
                    String packageName = context.getPackageName();
                    String productId = params.getString("productId");
                    String productType = params.getString("productType");

                    // The fixed string developerPayload is sent as the payload for every purchase.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName,
                            productId, productType, "developerPayload");

                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (responseCode == 0 && pendingIntent != null) {
                        // The callback is stored before the buy activity starts, because
                        // onActivityResult gets no callbackId and must find it through the context
                        // id. The cast requires the context to be an Activity.
                        CompanionObject.INSTANCE.pendingCallbacks.put(getContextId(), callbackId);
                        ((Activity)context).startIntentSenderForResult (pendingIntent.getIntentSender(),
                                requestCode, new Intent(), 0, 0, 0);
                    } else if (responseCode == 7) {
                        // Already In Items;
                        sendResponse(callbackId, "{code:5,message:'ALREADY_OWNED'}");
                    } else {

                        // Known billing codes become names, so 4 becomes ITEM_UNAVAILABLE; any
                        // other code is sent as CODE: followed by the number.
                        String code = "CODE:" + responseCode;

                        if (responseCode == 3) {
                            code = "UNAVAILABLE";
                        } else if (responseCode == 4) {
                            code = "ITEM_UNAVAILABLE";
                        } else if (responseCode == 5) {
                            code = "DEVELOPER_ERROR";
                        } else if (responseCode == 6) {
                            code = "ERROR";
                        } else if (responseCode == 8) {
                            code = "ITEM_NOT_OWNED";
                        }

                        sendResponse(callbackId, "{code:0,message:'" + code + "'}");
                    }
                }
                catch (Exception e) {
                    sendResponse(callbackId, "{code:0,message:'" + escapeString(e.toString()) + "'}");
                }
            }
        });

        return true;
    }

    private boolean restorePurchase(String callbackId, JSONObject params) {

        runWithBillingService(callbackId, new OnBind() {
            @Override
            public void onBound(IInAppBillingService billingService) {
                try {
                    String packageName = context.getPackageName();
                    String productType = params.getString("productType");
                    // A null continuation token asks for the first batch of owned items.
                    Bundle ownedItems = billingService.getPurchases(3, packageName, productType, null);

                    int response = ownedItems.getInt("RESPONSE_CODE");

                    ArrayList<HashMap<String, Object>> results = new ArrayList<>();

                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // A failing RESPONSE_CODE still answers with an empty list rather than an
                    // error.
                    if (response != 0) {
                        // translate to error.
                        sendPartialResponse(callbackId, results);
                        return;
                    }

                    int len = ownedSkus == null ? 0 : ownedSkus.size();

                    for (int i = 0; i < len; ++i) {
                        // Purchase data is read at the same index as the owned product list, so
                        // the two lists are taken to run in parallel.
                        String purchaseData = purchaseDataList == null ? "" : purchaseDataList.get(i);

                        JSONObject purchaseJson = new JSONObject(purchaseData);

                        String orderId = null;
                        String purchaseToken = null;

                        HashMap<String, Object> item = new HashMap<>();

                        // orderId and purchaseToken are each optional: a missing one only omits
                        // its keys, and the item itself is still listed.
                        try {
                            orderId = purchaseJson.getString("orderId");
                            item.put("orderId", orderId);
                        }
                        catch (Exception ignored) {}

                        try {
                            purchaseToken = purchaseJson.getString("purchaseToken");
                            item.put("purchaseToken", purchaseToken);
                        }
                        catch (Exception ignored) {}

                        item.put("isRestore", true);
                        item.put("os", "android");

                        if (orderId != null)
                            item.put("purchaseId", orderId);

                        if (purchaseToken != null)
                            item.put("receipt", purchaseToken);

                        try {item.put("productId", purchaseJson.get("productId"));}
                        catch (Exception ignored) {}

                        results.add(item);

                        // Only complete pairs are stored, so finishPurchase can consume these
                        // restored items by purchaseId.
                        if (orderId != null && purchaseToken != null) {
                            CompanionObject.INSTANCE.receipts.put(orderId, purchaseToken);
                        }
                    }

                    sendPartialResponse(callbackId, results);
                }
                catch (Exception e) {
                    sendResponse(callbackId, "{code:0,message:'" + escapeString(e.toString()) + "'}");
                }
            }
        });

        return true;
    }

    /**
     * Prepares text for the single-quoted error strings built here. Backslashes are doubled first
     * so the ones added later aren't doubled again, and quotes get a backslash. Each line break,
     * with CRLF counted once, becomes \n, so it's becomes it\'s.
     */
    private static String escapeString(String str) {
        if (str == null)
            return null;

        return str.replace("\\", "\\\\")
                .replaceAll("'", "\\\\'")
                .replaceAll("\r\n", "\\\\n")
                .replaceAll("\n", "\\\\n")
                .replaceAll("\r", "\\\\n");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }

        // The entry is removed so each buy flow answers its callback once.
        String callbackId = CompanionObject.INSTANCE.pendingCallbacks.remove(getContextId());

        String jsonResult = null;

        // A missing RESPONSE_CODE extra counts as 0, so success then depends on resultCode and the
        // presence of purchase data.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        if (resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData != null) {
            try {
                JSONObject purchaseJson = new JSONObject(purchaseData);
                String orderId = null;
                String purchaseToken = null;

                try {
                    orderId = purchaseJson.getString("orderId");
                }
                catch (Exception ignored) {}

                try { purchaseToken = purchaseJson.getString("purchaseToken"); } catch (Exception ignored) {}
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("os", "android");
                item.put("isRestore", false);

                if (orderId != null) {
                    item.put("purchaseId", orderId);
                }
                if (purchaseToken != null) {
                    item.put("receipt", purchaseToken);
                }

                // Recording the receipt here lets finishPurchase consume this purchase by its
                // purchaseId.
                if (orderId != null && purchaseToken != null) {
                    CompanionObject.INSTANCE.receipts.put(orderId, purchaseToken);
                }

                sendPartialResponse(callbackId, item);
                return;
            } catch (JSONException e) {
                jsonResult = "{code:0,message:'" + escapeString(e.toString()) + "'}";
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A user cancel is reported as code 4. Any other failure, such as RESULT_OK without
            // purchase data, is code 0 with the billing response code.
            jsonResult = "{code:4,message:'CANCELED'}";
        } else {
            jsonResult = "{code:0,message:'" + escapeString("RESPONSE_CODE:" + responseCode) + "'}";
        }

        sendResponse(callbackId, jsonResult);
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();

        // Uses the same lock as runWithBillingService, so teardown can't interleave with creating
        // the connection or executor.
        synchronized (Purchase.class) {
            try {
                // unbindService throws when the connection isn't bound, so failures are ignored
                // and the field is cleared anyway.
                if (serviceConnection != null)
                    context.unbindService(serviceConnection);
            }
            catch (Exception ex) {

            }

            serviceConnection = null;

            if (CompanionObject.INSTANCE.executor != null) {
                // shutdownNow interrupts any task still waiting for the service, which then
                // cancels its web call. The next request creates a new executor and connection.
                CompanionObject.INSTANCE.executor.shutdownNow();
                CompanionObject.INSTANCE.executor = null;
            }
        }
    }
}
