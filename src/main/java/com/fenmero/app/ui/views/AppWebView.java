package com.fenmero.app.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.fenmero.app.contents.WebContents;

/**
 * The web view that shows web contents, with JavaScript on.
 */
public class AppWebView extends WebView {
    private WebContents webContents;

    @SuppressLint("SetJavaScriptEnabled")
    public AppWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public WebContents getWebContents() {
        return webContents;
    }

    /**
     * Shows url as a page of webContents.
     */
    public void loadContents(WebContents webContents, String url) {
        this.webContents = webContents;
        loadUrl(url);
    }
}
