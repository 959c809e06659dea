/*
 * Keeps the registry of installed web contents and picks which one to show. Every call reloads the
 * JSON from SharedPreferences; when nothing readable is stored, it seeds the bundled zip as id 1.
 * Callers register a downloaded zip with addDownloadedContents and record its folder with
 * setExtractedDir once it is extracted. getCurrentContents then prefers extracted entries, then
 * higher versions. getContentsInfo passes no context, so it reads through preferences cached by an
 * earlier call that had one.
 */
package com.fenmero.app.contents;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registry of web contents, kept in the app's SharedPreferences as one JSON object:
 * id to {localVersion, localContents, extractedDir}. The bundled contents is version 1.
 */
public final class ContentsManager
{
	private static final String PREFERENCES_NAME = "ContentsManager";
	private static final String KEY_REGISTRY = "contents";
	private static final String BUNDLED_CONTENTS = "app-asset:///contents.zip";

	private static final ContentsManager instance = new ContentsManager();

	/**
	 * Cached on the first load that has a context; until then, load returns an empty registry.
	 */
	private SharedPreferences preferences;

	public static ContentsManager getInstance() {
		return instance;
	}

	/**
	 * The folder that holds every extracted contents.
	 */
	public File getContentsDir(Context context) {
		return new File(context.getFilesDir(), "contents");
	}

	public File getContentsDirectory(Context context, String id) {
		return new File(getContentsDir(context), id);
	}

	public ContentsInfo getContentsInfo(String id) {
		JSONObject entry = load(null).optJSONObject(id);
		return entry == null ? null : new ContentsInfo(entry.optLong("localVersion"), entry.optString("localContents"));
	}

	/**
	 * The newest extracted contents, else the newest registered one.
	 */
	public WebContents getCurrentContents(Context context) {
		JSONObject registry = load(context);
		String currentId = null;
		boolean currentExtracted = false;
		long currentVersion = 0;

		for (Iterator<String> ids = registry.keys(); ids.hasNext(); ) {
			String id = ids.next();
			JSONObject entry = registry.optJSONObject(id);
			boolean extracted = entry.has("extractedDir");
			long version = entry.optLong("localVersion");

			// An extracted entry beats any unextracted one, and among equals the higher version
			// wins. For example, {1: extracted, 5: not extracted} picks 1, and {1: extracted, 5:
			// extracted} picks 5. When versions tie, the first id seen is kept.
			if ((currentId == null) || (extracted && !currentExtracted) || ((extracted == currentExtracted) && (currentVersion < version))) {
				currentId = id;
				currentExtracted = extracted;
				currentVersion = version;
			}
		}

		if (currentId == null) {
			return null;
		}

		// An unextracted winner points to where it would be extracted, files/contents/<id>, and
		// WebContents is told it is not extracted.
		File dir = currentExtracted
			? new File(registry.optJSONObject(currentId).optString("extractedDir"))
			: getContentsDirectory(context, currentId);

		return new WebContents(currentId, dir, currentExtracted);
	}

	public void setExtractedDir(Context context, String id, String path) {
		JSONObject registry = load(context);
		JSONObject entry = registry.optJSONObject(id);
		// An id not yet registered is not created here; only existing entries gain a folder.
		if ((entry == null) || (path == null)) {
			return;
		}

		try {
			entry.put("extractedDir", path);
		}
		catch (JSONException ex) {
		}

		save(registry);
	}

	/**
	 * Registers a downloaded zip as the contents of that version.
	 */
	public WebContents addDownloadedContents(Context context, long version, String uri) {
		JSONObject registry = load(context);
		// The id is the version number as text, so registering the same version again replaces
		// that entry and drops its extractedDir.
		String id = String.valueOf(version);
		register(registry, id, version, uri);
		save(registry);
		return new WebContents(id, getContentsDirectory(context, id), false);
	}

	private synchronized JSONObject load(Context context) {
		if (context != null) {
			preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		}

		if (preferences == null) {
			return new JSONObject();
		}

		String json = preferences.getString(KEY_REGISTRY, null);
		if (json != null) {
			try {
				// An unparsable stored value falls through and is replaced by a fresh registry
				// holding only the bundled contents.
				return new JSONObject(json);
			}
			catch (JSONException ex) {
			}
		}

		JSONObject registry = new JSONObject();
		register(registry, "1", 1, BUNDLED_CONTENTS);
		save(registry);
		return registry;
	}

	private static void register(JSONObject registry, String id, long version, String uri) {
		try {
			registry.put(id, new JSONObject().put("localVersion", version).put("localContents", uri));
		}
		catch (JSONException ex) {
		}
	}

	private synchronized void save(JSONObject registry) {
		preferences.edit().putString(KEY_REGISTRY, registry.toString()).apply();
	}
}
