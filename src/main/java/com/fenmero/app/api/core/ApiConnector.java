/*
 * Bridges the web view's JavaScript to native API objects that are registered under their class's
 * simple name. The page's FenmeroApi.invoke call arrives on a WebView thread and is moved to the
 * UI thread. There the named API is looked up and its method's permissions are checked; the call
 * is then either dispatched at once or parked in pendingCalls until onRequestPermissionsResult
 * arrives. Replies and events all go through send, which builds one JSON message and evaluates
 * Fenmero.receive in the page on the UI thread. The activity must forward its permission,
 * activity-result, back, configuration and destroy callbacks so each registered API sees them.
 */
package com.fenmero.app.api.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.fenmero.app.ui.views.AppWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Joins the page's JavaScript to the APIs. The page calls FenmeroApi.invoke, and every reply or
 * event reaches it as a call of Fenmero.receive(message).
 */
public class ApiConnector {
    /**
     * Scripts reach invoke through this global object name, which the constructor binds with
     * addJavascriptInterface.
     */
    public static final String JAVASCRIPT_INTERFACE_NAME = "FenmeroApi";

    private final Activity activity;
    private final AppWebView webView;
    /**
     * A LinkedHashMap keeps registration order, so the lifecycle callbacks reach the APIs in the
     * order they were added.
     */
    private final Map<String, ApiBase> apis = new LinkedHashMap<>();
    // Calls waiting for the user's answer to a permission request, by request code
    private final Map<Integer, PendingCall> pendingCalls = new HashMap<>();
    /**
     * Gives each parked call its own key for pendingCalls and the system's permission request.
     */
    private int nextRequestCode = 1;

    public ApiConnector(Activity activity, AppWebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME);
    }

    /**
     * Makes the API callable under its class's simple name, which is also its context id.
     */
    public void addApi(ApiBase api) {
        // The simple name is the map key, so adding a second API whose class has the same simple
        // name replaces the first.
        String contextId = api.getClass().getSimpleName();
        api.setConnector(this);
        api.setContextId(contextId);
        apis.put(contextId, api);
    }

    public AppWebView getWebView() {
        return webView;
    }

    /**
     * params is JSON object or array text, or null.
     */
    @JavascriptInterface
    public void invoke(String apiName, String callerId, String methodName, String params) {
        // JavascriptInterface methods run on a WebView background thread. Posting to the UI thread
        // keeps apis, pendingCalls and nextRequestCode on one thread and lets permission requests
        // be made.
        activity.runOnUiThread(() -> {
            ApiBase api = apis.get(apiName);
            // An unknown API name is answered at once with a null response, so the page's caller
            // is not left waiting.
            if (api == null) {
                sendResponse(callerId, null);
                return;
            }

            // Params are parsed before the permission check, so a parked call keeps its parsed
            // argument; unparsable text becomes null.
            PendingCall call = new PendingCall(api, callerId, methodName, parseParams(params));
            List<String> missing = new ArrayList<>();
            String[] permissions = api.getPermissions(methodName);
            if (permissions != null) {
                for (String permission : permissions) {
                    // Only permissions not yet granted are requested. For example, with [CAMERA,
                    // RECORD_AUDIO] where CAMERA is already granted, the request lists only
                    // RECORD_AUDIO.
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }

            if (missing.isEmpty()) {
                call.dispatch();
                return;
            }

            // The request code ties the system's answer back to this call in
            // onRequestPermissionsResult.
            int requestCode = nextRequestCode++;
            pendingCalls.put(requestCode, call);
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        });
    }

    /**
     * Dispatches the waiting call once every permission is granted, else answers it with null.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means a call is answered at most once; a code not issued here gives
        // null and is ignored.
        PendingCall call = pendingCalls.remove(requestCode);
        if (call == null) {
            return;
        }

        // An empty result array starts this false, so the call is answered with null instead of
        // dispatched. Otherwise one denial, as in [GRANTED, DENIED], makes it false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }

        if (granted) {
            call.dispatch();
        } else {
            sendResponse(call.callerId, null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ApiBase api : apis.values()) {
            api.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        for (ApiBase api : apis.values()) {
            api.onBackPressed();
        }
    }

    public void onConfigChanged() {
        for (ApiBase api : apis.values()) {
            api.onConfigChanged();
        }
    }

    public void onDestroy() {
        for (ApiBase api : apis.values()) {
            api.onDestroy();
        }
    }

    /**
     * Events are addressed by the API's context id and carry a name; the other send methods
     * address one caller id and leave the name out.
     */
    public void sendToWeb(String contextId, String name, Object param, ValueCallback<String> valueCallback) {
        send("event", contextId, name, param, valueCallback);
    }

    public void sendResponse(String callerId, Object param) {
        send("response", callerId, null, param, null);
    }

    public void sendProgress(String callerId, Object param) {
        send("progress", callerId, null, param, null);
    }

    public void sendPartialResponse(String callerId, Object param) {
        send("partialResponse", callerId, null, param, null);
    }

    public void sendComplete(String callerId) {
        send("complete", callerId, null, null, null);
    }

    public void sendCancel(String callerId) {
        send("cancel", callerId, null, null, null);
    }

    private static Object parseParams(String params) {
        if (params == null) {
            return null;
        }

        try {
            // nextValue returns a JSONObject, JSONArray, string, number, boolean or
            // JSONObject.NULL, depending on the text's first token.
            return new JSONTokener(params).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sends nothing without an id: APIs may complete calls that are no longer pending.
     */
    private void send(String type, String id, String name, Object param, ValueCallback<String> valueCallback) {
        if (id == null) {
            return;
        }

        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("id", id);
            // putOpt skips a null name, so only event messages carry the name field.
            message.putOpt("name", name);
            // wrap turns maps, collections, arrays and primitives into JSON values; a null param
            // makes put drop the key, so the message then has no param.
            message.put("param", JSONObject.wrap(param));
        } catch (JSONException e) {
        }

        // The message's JSON text is spliced in as the literal argument of Fenmero.receive.
        String script = "Fenmero.receive(" + message + ")";
        // send may run on any thread, such as an API's worker, but evaluateJavascript must run on
        // the UI thread; valueCallback gets the script's result there.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, valueCallback));
    }

    /**
     * Holds everything needed to run a call later, after the permission dialog closes.
     */
    private static class PendingCall {
        final ApiBase api;
        final String callerId;
        final String methodName;
        final Object param;

        PendingCall(ApiBase api, String callerId, String methodName, Object param) {
            this.api = api;
            this.callerId = callerId;
            this.methodName = methodName;
            this.param = param;
        }

        void dispatch() {
            api.dispatchMethod(callerId, methodName, param);
        }
    }
}
