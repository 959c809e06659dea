package com.fenmero.app.contents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contents API's answer to an update check.
 */
public final class ContentsUpdateInfo
{
	public long latestVersion;
	public String contentsUrl;
	public boolean forceUpdate;
	public boolean silentUpdate;

	/**
	 * Reads {"LatestVersion", "ContentsUrl", "ForceUpdate", "SilentUpdate"}; an unreadable answer
	 * leaves latestVersion 0, which means no update.
	 */
	public ContentsUpdateInfo(String response) {
		try {
			JSONObject json = new JSONObject(response);
			latestVersion = json.optLong("LatestVersion");
			contentsUrl = json.isNull("ContentsUrl") ? null : json.getString("ContentsUrl");
			forceUpdate = json.optBoolean("ForceUpdate");
			silentUpdate = json.optBoolean("SilentUpdate");
		}
		catch (JSONException ex) {
		}
	}
}
