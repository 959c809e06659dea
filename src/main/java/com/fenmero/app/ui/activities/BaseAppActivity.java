/*
 * Shows the app's web contents and connects the page to the device APIs. onCreate builds the web
 * view, registers four APIs with the connector, reads any requested URL, listens for local
 * contents broadcasts and binds the contents service. When the binder arrives, showCurrentContents
 * either loads extracted contents and asks for an update check, or starts extraction. The receiver
 * then drives the rest: it reloads on EXTRACTED, forces a check on NEW_CONTENTS_AVAILABLE and
 * extracts a finished download. requestedUrl is the state these paths share, and loadContents uses
 * it once. Result, permission, back, configuration and destroy callbacks go on to the connector.
 */
package com.fenmero.app.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.api.bluetooth.Bluetooth;
import com.fenmero.app.api.capture.Capture;
import com.fenmero.app.api.core.ApiConnector;
import com.fenmero.app.api.geolocation.GeoLocation;
import com.fenmero.app.api.purchase.Purchase;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.views.AppWebView;

/**
 * The app's shell: a web view showing the current web contents, whose page calls the APIs through
 * the connector. ContentsUpdateService extracts the contents and keeps them up to date.
 */
public class BaseAppActivity extends Activity {
    /**
     * Intent extra key for a page to open. loadContents resolves its value against the current
     * contents with resolveUri.
     */
    public static final String EXTRA_URL = "url";

    private AppWebView webView;
    private ApiConnector apiConnector;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. showCurrentContents
     * dereferences it, so it is called only from the connect callback or from the receiver after
     * the receiver's null check.
     */
    private ContentsUpdateService.ServiceBinder contentsService;
    // A page to show in place of the start page, from the intent
    private String requestedUrl;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            contentsService = (ContentsUpdateService.ServiceBinder) service;
            // The first display waits for the binder, because showCurrentContents may need it to
            // start extraction or request an update check.
            showCurrentContents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            contentsService = null;
        }
    };

    private final BroadcastReceiver contentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before binding or after a disconnect are dropped, since none
            // can be acted on without the binder. Binding later triggers its own display.
            if (contentsService == null) {
                return;
            }

            if (ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT.equals(intent.getAction())) {
                // Only the EXTRACTED state reloads. Other extract states, or a missing extra that
                // is read as 0, fall through to the return.
                if (intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE, 0)
                        == ContentsUpdateService.ContentsExtractState.EXTRACTED.value) {
                    showCurrentContents();
                }
                // The return keeps an extract broadcast out of the update-state handling below.
                return;
            }

            // The filter registers only two actions, so any intent that reaches this point carries
            // the update action.
            int state = intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, 0);
            String contentsId = intent.getStringExtra(ContentsUpdateService.INTENT_STRING_EXTRA_KEY_CONTENTS_ID);
            if (state == ContentsUpdateService.ContentsUpdateState.NEW_CONTENTS_AVAILABLE.value) {
                contentsService.forceUpdateCheck();
            } else if (state == ContentsUpdateService.ContentsUpdateState.DOWNLOAD_FINISHED.value && contentsId != null) {
                contentsService.startExtract(contentsId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new AppWebView(this);
        setContentView(webView);

        // The connector is given the web view, so the view must exist first.
        apiConnector = new ApiConnector(this, webView);
        apiConnector.addApi(new Bluetooth(this));
        apiConnector.addApi(new Capture(this));
        apiConnector.addApi(new GeoLocation(this));
        apiConnector.addApi(new Purchase(this));

        // Kept until contents are first loaded. It stays null when the intent has no extra.
        requestedUrl = getIntent().getStringExtra(EXTRA_URL);

        IntentFilter filter = new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
        filter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(contentsReceiver, filter);
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, ContentsUpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this one.
        setIntent(intent);

        requestedUrl = intent.getStringExtra(EXTRA_URL);
        WebContents contents = webView.getWebContents();
        // When no contents are loaded yet, the URL waits in requestedUrl for the first
        // showCurrentContents. A null or empty extra reloads nothing.
        if (!TextUtils.isEmpty(requestedUrl) && contents != null) {
            loadContents(contents);
        }
    }

    @Override
    protected void onDestroy() {
        // The connector is shut down first, then the receiver is removed and the service unbound,
        // so no broadcast can reach it afterwards.
        apiConnector.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentsReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        apiConnector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        apiConnector.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // The connector hears every back press, whether or not the web view then goes back in its
        // history.
        apiConnector.onBackPressed();

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        apiConnector.onConfigChanged();
    }

    /**
     * Shows the current contents once extracted, then checks for newer ones; extracts them first
     * when they are not.
     */
    private void showCurrentContents() {
        // With no current contents nothing is shown and no update check is requested.
        WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
        if (contents == null) {
            return;
        }

        if (!contents.isExtracted()) {
            // Extraction reports back through an EXTRACTED broadcast, which calls this method
            // again and then reaches loadContents.
            contentsService.startExtract(contents.getId());
            return;
        }

        loadContents(contents);
        // The update check is requested only after extracted contents have been loaded.
        contentsService.requestUpdateCheck();
    }

    private void loadContents(WebContents contents) {
        // For example, a null or empty requestedUrl loads contents.getStartUrl(). A value such as
        // "page.html" is resolved through contents.resolveUri and loaded in its place.
        String url = TextUtils.isEmpty(requestedUrl)
                ? contents.getStartUrl()
                : contents.resolveUri(this, webView, requestedUrl).toString();
        // Cleared after one use, so later reloads, such as those after an update extraction, go to
        // the start URL.
        requestedUrl = null;
        webView.loadContents(contents, url);
    }
}
