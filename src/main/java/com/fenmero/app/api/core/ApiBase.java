/*
 * Base for the native APIs reachable from the web view. Subclasses register named handlers in
 * their constructor, and dispatchMethod later runs them by name with the argument the web side
 * sent. Replies go out through the ApiConnector that the package sets with setConnector; until it
 * is set they are dropped, and events sent with sendToWeb also need the context id from
 * setContextId. Lifecycle, activity-result and key hooks are empty defaults for subclasses to
 * override. Key events arrive through a local broadcast receiver that a subclass opts into with
 * registerKeyReceiver.
 */
package com.fenmero.app.api.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.views.AppWebView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiBase {

    /**
     * A handler returns true when it has already replied to callerId, and false to have
     * dispatchMethod send an empty reply.
     */
    @FunctionalInterface
    public interface FenmeroApiObjectArgsMethod {
        boolean invoke(String callerId, JSONObject args);
    }

    @FunctionalInterface
    protected interface FenmeroApiArrayArgsMethod {
        boolean invoke(String callerId, JSONArray args);
    }

    @FunctionalInterface
    protected interface FenmeroApiNoArgMethod {
        boolean invoke(String callerId);
    }

    private static final String logTag = "Fenmero_" + ApiBase.class.getSimpleName();
    /**
     * Action and extra key of the local broadcast that carries an ApiKeyEvent to keyEventReceiver.
     */
    public static final String INTENT_ACTION_KEY_EVENT = ApiBase.class.getName() + ".ACTION_KEY_EVENT";
    public static final String INTENT_PARCELABLE_KEY_EVENT = "KEY_EVENT";

    private ApiConnector apiConnector;
    /**
     * Keyed by method name, so registering the same name again replaces the earlier entry. The map
     * is synchronized, so registration and lookups from different threads go through one lock.
     */
    private final Map<String, ApiMethodInfo> methodInfos = Collections.synchronizedMap(new HashMap<>());
    /**
     * Ignores broadcasts with another action or with an extra that is not an ApiKeyEvent, and
     * unwraps the KeyEvent for onKeyEvent.
     */
    private final BroadcastReceiver keyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_KEY_EVENT.equals(intent.getAction())) {
                Parcelable event = intent.getParcelableExtra(INTENT_PARCELABLE_KEY_EVENT);
                if (event instanceof ApiKeyEvent) {
                    ApiBase.this.onKeyEvent(((ApiKeyEvent) event).getKeyEvent());
                }
            }
        }
    };
    private String contextId;

    protected final Context context;

    protected ApiBase(Context context) {
        this.context = context;
    }

    protected boolean onNewIntent(Intent intent) {
        return false;
    }

    protected void onConfigChanged() {

    }

    protected void onLowMemory() {

    }

    protected void onEnabledChanged(boolean enabled) {

    }

    protected void onKeyEvent(KeyEvent event) {

    }

    protected void onActiveChanged(boolean active) {

    }

    /**
     * The base ignores results; Capture overrides this to match its request codes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected void onWindowFocus() {

    }

    protected void onBackPressed() {

    }

    protected void onEventChanged(int event, boolean value) {

    }

    protected void onCreate(Bundle savedInstanceState) {

    }

    protected void onStart() {

    }

    protected void onRestart() {

    }

    protected void onResume() {

    }

    protected void onPause() {

    }

    protected void onStop() {

    }

    protected void onDestroy() {

    }

    protected void onResult(String callerId) {

    }

    /**
     * Null until a connector is set.
     */
    protected AppWebView getWebView() {
        return apiConnector != null ? apiConnector.getWebView() : null;
    }

    void setConnector(ApiConnector apiConnector) {
        this.apiConnector = apiConnector;
    }

    protected void onWebViewAttached(AppWebView appWebView) {

    }

    protected void sendEvent(String eventName) {
        sendToWeb(eventName, null);
    }

    protected void registerMethod(String methodName, FenmeroApiObjectArgsMethod method) {
        registerMethod(methodName, method, null);
    }

    protected void registerMethod(String methodName, FenmeroApiObjectArgsMethod method, String[] permissions) {
        methodInfos.put(methodName, new ApiMethodInfo(method, permissions));
    }

    protected void sendToWeb(String methodName, Object param) {
        sendToWeb(methodName, param, null);
    }

    /**
     * Dropped without notice unless both the connector and contextId are set.
     */
    protected void sendToWeb(String methodName, Object param, ValueCallback<String> valueCallback) {
        if (apiConnector != null && contextId != null) {
            apiConnector.sendToWeb(contextId, methodName, param, valueCallback);
        }
    }

    /**
     * Picks the handler by argument type: a JSONObject goes to the object handler and a JSONArray
     * to the array handler. Anything else, including null, goes to the first handler present among
     * no-arg, object with null args and array with null args. ApiMethodInfo's only constructor
     * leaves the array and no-arg handlers null, so a JSONArray argument or an unknown name runs
     * nothing. Whenever no handler runs or it returns false, an empty reply is sent.
     */
    final void dispatchMethod(String callerId, String methodName, Object param) {
        ApiMethodInfo methodInfo = methodInfos.get(methodName);
        boolean result = false;
        if (methodInfo != null) {
            if (param instanceof JSONObject) {
                if (methodInfo.objectArgsMethod != null) {
                    result = methodInfo.objectArgsMethod.invoke(callerId, (JSONObject) param);
                }
            } else if (param instanceof JSONArray) {
                if (methodInfo.arrayArgsMethod != null) {
                    result = methodInfo.arrayArgsMethod.invoke(callerId, (JSONArray) param);
                }
            } else if(methodInfo.noArgMethod != null){
                result = methodInfo.noArgMethod.invoke(callerId);
            } else if(methodInfo.objectArgsMethod != null){
                result = methodInfo.objectArgsMethod.invoke(callerId, null);
            } else if(methodInfo.arrayArgsMethod != null) {
                result = methodInfo.arrayArgsMethod.invoke(callerId, null);
            }
        }

        if (!result) {
            sendResponse(callerId, null);
        }
    }

    /**
     * With no web contents there is no whitelist, and every URL passes; isAllowedFor behaves the
     * same.
     */
    protected boolean isAllowed(String url, String type) {
        Whitelist whitelist = getWhitelist();
        return whitelist == null || whitelist.isAllowed(url, type);
    }

    protected Whitelist getWhitelist() {
        WebContents webContents = getWebContents();
        return webContents == null ? null : webContents.getWhitelist();
    }

    protected boolean isAllowedFor(String url, String type, String urlType) {
        Whitelist whitelist = getWhitelist();
        return whitelist == null || whitelist.isAllowedFor(url, type, urlType);
    }

    /**
     * Returns the permissions registered for the method, or else getDefaultPermissions, which is
     * null unless a subclass overrides it. A null name or a method registered without permissions
     * also falls back.
     */
    public String[] getPermissions(String methodName) {
        if (methodName != null) {
            ApiMethodInfo methodInfo = methodInfos.get(methodName);
            if (methodInfo != null && methodInfo.permissions != null) {
                return methodInfo.permissions;
            }
        }

        return getDefaultPermissions();
    }

    protected ContentsConfig getContentsConfig() {
        WebContents webContents = getWebContents();
        return webContents == null ? null : webContents.getContentsConfig();
    }

    protected String getContextId() {
        return contextId;
    }

    /**
     * Only an Activity context can start for a result. With any other context the intent is
     * dropped, and neither a result nor an exception follows.
     */
    protected void startIntentForResult(Intent intent, int requestCode) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    protected void startIntent(Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
        }
    }

    protected WebContents getWebContents() {
        AppWebView webView = getWebView();
        return webView == null ? null : webView.getWebContents();
    }

    protected File getContentsDirectory() {
        String contentsId = getContentsId();
        return contentsId == null ? null : ContentsManager.getInstance().getContentsDirectory(context, contentsId);
    }

    void setContextId(String contextId) {
        this.contextId = contextId;
    }

    /**
     * Depends on the current web contents and view; returns null when no web view is attached.
     */
    protected Uri resolveUri(String uriString) {
        WebContents webContents = getWebContents();
        return webContents == null ? null : webContents.resolveUri(context, getWebView(), uriString);
    }

    protected String getContentsId() {
        WebContents webContents = getWebContents();
        return webContents == null ? null : webContents.getContentsId();
    }

    /**
     * Key events reach onKeyEvent only between this call and unregisterKeyReceiver.
     */
    protected void registerKeyReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(keyEventReceiver, new IntentFilter(INTENT_ACTION_KEY_EVENT));
    }

    protected void unregisterKeyReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(keyEventReceiver);
    }

    protected String[] getDefaultPermissions() {
        return null;
    }

    /**
     * Each send method does nothing while no connector is set. Otherwise it hands callerId and the
     * payload to the matching ApiConnector call.
     */
    protected void sendResponse(String callerId, Object param) {
        if (apiConnector == null) {
            return;
        }

        apiConnector.sendResponse(callerId, param);
    }

    protected void sendProgress(String callerId, Object param) {
        if (apiConnector == null) {
            return;
        }

        apiConnector.sendProgress(callerId, param);
    }

    protected void sendPartialResponse(String callerId, Object param) {
        if (apiConnector == null) {
            return;
        }

        apiConnector.sendPartialResponse(callerId, param);
    }

    protected void sendComplete(String callerId) {
        if (apiConnector == null) {
            return;
        }

        apiConnector.sendComplete(callerId);
    }

    protected void sendCancel(String callerId) {
        if (apiConnector == null) {
            return;
        }

        apiConnector.sendCancel(callerId);
    }

    /**
     * Only the object-args constructor exists, so arrayArgsMethod and noArgMethod are always null
     * here, and permissions may be null.
     */
    private class ApiMethodInfo {
        final FenmeroApiObjectArgsMethod objectArgsMethod;
        final FenmeroApiArrayArgsMethod arrayArgsMethod;
        final FenmeroApiNoArgMethod noArgMethod;
        final String[] permissions;

        ApiMethodInfo(FenmeroApiObjectArgsMethod objectArgsMethod, String[] permissions) {
            this.objectArgsMethod = objectArgsMethod;
            this.arrayArgsMethod = null;
            this.noArgMethod = null;
            this.permissions = permissions;
        }
    }
}
