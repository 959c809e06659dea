package com.fenmero.app.contents;

import android.content.Context;
import android.net.Uri;

import com.fenmero.app.ui.views.AppWebView;

import java.io.File;
import java.net.URI;

/**
 * A web contents as the web view shows it: its id, its folder and its start page.
 */
public final class WebContents
{
	private final String id;
	private final File directory;
	private final boolean extracted;

	WebContents(String id, File directory, boolean extracted) {
		this.id = id;
		this.directory = directory;
		this.extracted = extracted;
	}

	public String getId() {
		return id;
	}

	public String getContentsId() {
		return id;
	}

	public boolean isExtracted() {
		return extracted;
	}

	public String getStartUrl() {
		return Uri.fromFile(new File(directory, "index.html")).toString();
	}

	public ContentsConfig getContentsConfig() {
		return null;
	}

	public Whitelist getWhitelist() {
		return null;
	}

	/**
	 * A reference with a scheme stays as it is; a relative one is resolved against the page shown,
	 * or the start page.
	 */
	public Uri resolveUri(Context context, AppWebView webView, String uriString) {
		Uri uri = Uri.parse(uriString);
		if (uri.getScheme() != null) {
			return uri;
		}

		String base = (webView != null && webView.getUrl() != null) ? webView.getUrl() : getStartUrl();
		return Uri.parse(URI.create(base).resolve(uriString).toString());
	}
}
