/*
 * Runs the app's contents update as a bound service. A client uses the ServiceBinder to ask a
 * remote API whether newer contents exist; when the answer carries a contents URL, the service
 * downloads that archive, and it can later extract a stored archive into a folder for each
 * contents id. Each stage runs in its own task object, which calls back into this class's listener
 * methods. Those callbacks move the private InternalState and report progress and results as local
 * broadcasts, under the update or extract action, with the public extra keys. The task fields and
 * contentsId are shared between the methods that start work and the callbacks, and are cleared
 * when a job ends.
 */
package com.fenmero.app.contents;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.tasks.AWSAPIInvokeTask;
import com.fenmero.app.tasks.HttpDownloadTask;
import com.fenmero.app.tasks.ZipExtractTask;
import com.fenmero.app.utilities.FileUtility;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentsUpdateService
	extends Service
	implements ZipExtractTask.Listener,
	           AWSAPIInvokeTask.Listener,
	           HttpDownloadTask.Listener
{
	//----------------------------------------------------------------------------------------------

	public enum ContentsUpdateState {
		/**
		 * These states travel as the int extra CONTENTS_UPDATE_STATE on the update action;
		 * receivers turn the int back into a state with fromValue.
		 */
		IDLE(0),
		CHECK_LATEST_CONTENTS_VERSION(1),
		NEW_CONTENTS_AVAILABLE(2),
		NO_CONTENTS_UPDATE(3),
		CHECK_CANCELLED(4),
		DOWNLOADING(5),
		DOWNLOAD_FINISHED(6),
		DOWNLOAD_CANCELLED(7);

		public final int value;

		private ContentsUpdateState(int value) {
			this.value = value;
		}

		/**
		 * Maps a broadcast int back to its constant, so fromValue(7) gives DOWNLOAD_CANCELLED; any
		 * value outside 0 to 7 throws IllegalArgumentException and does not fall back to IDLE.
		 */
		public static ContentsUpdateState fromValue(int value) {
			switch (value) {
				case 0:
					return IDLE;

				case 1:
					return CHECK_LATEST_CONTENTS_VERSION;

				case 2:
					return NEW_CONTENTS_AVAILABLE;

				case 3:
					return NO_CONTENTS_UPDATE;

				case 4:
					return CHECK_CANCELLED;

				case 5:
					return DOWNLOADING;

				case 6:
					return DOWNLOAD_FINISHED;

				case 7:
					return DOWNLOAD_CANCELLED;

				default:
					throw new IllegalArgumentException();
			}
		}
	}


	/**
	 * These states travel as the int extra CONTENTS_EXTRACT_STATE on the extract action; they are
	 * kept apart from the update states because the two jobs broadcast under different actions.
	 */
	public enum ContentsExtractState {
		IDLE(0),
		BEGIN(1),
		EXTRACTING(2),
		EXTRACTED(3),
		CANCELLED(4);

		public final int value;

		private ContentsExtractState(int value) {
			this.value = value;
		}

		/**
		 * Same mapping as the update enum, but only 0 to 4 are valid; for example 5 throws
		 * IllegalArgumentException.
		 */
		public static ContentsExtractState fromValue(int value) {
			switch (value) {
				case 0:
					return IDLE;

				case 1:
					return BEGIN;

				case 2:
					return EXTRACTING;

				case 3:
					return EXTRACTED;

				case 4:
					return CANCELLED;

				default:
					throw new IllegalArgumentException();
			}
		}
	}


	/**
	 * Both action strings are prefixed with the class name, so receivers filter on these exact
	 * values.
	 */
	public static final String INTENT_ACTION_CONTENTS_UPDATE =
		ContentsUpdateService.class.getName() + ".ACTION_CONTENTS_UPDATE";

	public static final String INTENT_ACTION_CONTENTS_EXTRACT =
		ContentsUpdateService.class.getName() + ".ACTION_CONTENTS_EXTRACT";

	/**
	 * The type word in each key name (INT, LONG, BOOLEAN, STRING, PARCELABLE) matches the extra
	 * type the service puts under that key, and receivers must read it with the matching getter.
	 */
	public static final String INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE =
		"CONTENTS_UPDATE_STATE";

	public static final String INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE =
		"CONTENTS_EXTRACT_STATE";

	public static final String INTENT_LONG_EXTRA_KEY_CONTENTS_LATEST_VERSION =
		"CONTENTS_LATEST_VERSION";

	public static final String INTENT_BOOLEAN_EXTRA_KEY_FORCE_CONTENTS_UPDATE =
		"FORCE_CONTENTS_UPDATE";

	public static final String INTENT_BOOLEAN_EXTRA_KEY_SILENT_CONTENTS_UPDATE =
		"SILENT_CONTENTS_UPDATE";

	public static final String INTENT_INT_EXTRA_KEY_DOWNLOAD_CURRENT_LENGTH =
		"DOWNLOAD_CURRENT_LENGTH";

	public static final String INTENT_INT_EXTRA_KEY_DOWNLOAD_CONTENT_LENGTH =
		"DOWNLOAD_CONTENT_LENGTH";

	public static final String INTENT_PARCELABLE_EXTRA_KEY_DOWNLOADED_CONTENTS =
		"DOWNLOADED_CONTENTS";

	public static final String INTENT_STRING_EXTRA_KEY_CONTENTS_ID =
		"CONTENTS_ID";

	public static final String INTENT_STRING_EXTRA_KEY_CONTENTS_EXTRACTED_DIR =
		"CONTENTS_EXTRACTED_DIR";

	public static final String INTENT_STRING_EXTRA_KEY_ARCHIVE_FILE_PATH =
		"ARCHIVE_FILE_PATH";

	public static final String INTENT_STRING_EXTRA_KEY_EXTRACTING_FILE_PATH =
		"EXTRACTING_FILE_PATH";

	public static final String INTENT_INT_EXTRA_KEY_TOTAL_ENTRY_COUNT =
		"TOTAL_ENTRY_COUNT";

	public static final String INTENT_INT_EXTRA_KEY_CURRENT_ENTRY =
		"CURRENT_ENTRY";

	public static final String INTENT_LONG_EXTRA_KEY_FILE_LENGTH =
		"FILE_LENGTH";

	public static final String INTENT_LONG_EXTRA_KEY_EXTRACTED_LENGTH =
		"EXTRACTED_LENGTH";


	private static final String TAG = "App_" + ContentsUpdateService.class.getSimpleName();

	//----------------------------------------------------------------------------------------------

	public final class ServiceBinder extends Binder {
		/**
		 * Each binder method forwards to a private method on the enclosing service, so bound
		 * clients drive the service only through these four calls.
		 */
		public void cancelUpdateCheck() {
			ContentsUpdateService.this.cancelUpdateCheck();
		}

		public void startExtract(String contentsId) {
			ContentsUpdateService.this.startExtract(contentsId);
		}

		/**
		 * requestUpdateCheck and forceUpdateCheck differ only in the flag that checkUpdate sends
		 * to the API as ContentsUrlRequired.
		 */
		public void requestUpdateCheck() {
			ContentsUpdateService.this.checkUpdate(false);
		}

		public void forceUpdateCheck() {
			ContentsUpdateService.this.checkUpdate(true);
		}
	}

	//----------------------------------------------------------------------------------------------

	private enum InternalState {
		/**
		 * Private job state; checkUpdate and startDownload start work only from IDLE, and the task
		 * callbacks check or reset it.
		 */
		IDLE,
		CHECKING_UPDATE,
		DOWNLOADING_CONTENTS,
		EXTRACTING_CONTENTS;
	}

	//----------------------------------------------------------------------------------------------

	private InternalState state = InternalState.IDLE;
	/**
	 * A single binder instance is returned to every client that binds.
	 */
	private final ServiceBinder binder = new ServiceBinder();
	/**
	 * A non-null task field means a job of that kind is held; the starting methods refuse new work
	 * until the matching finish or cancel callback sets it back to null.
	 */
	private AWSAPIInvokeTask apiTask;
	private HttpDownloadTask downloadTask;
	private ZipExtractTask extractTask = null;
	/**
	 * Id of the contents being extracted; set by startExtract, read by every extract callback and
	 * cleared when extraction finishes or is cancelled.
	 */
	private String contentsId;
	/**
	 * Earliest time in milliseconds at which the next progress broadcast may go out; it limits
	 * download and extract progress to about one broadcast per 100 ms.
	 */
	private long nextDownloadNotifyTime;
	private long nextExtractNotifyTime;

	//----------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * START_NOT_STICKY stops the system from recreating the service after it is killed; the work
	 * is driven only through the binder.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}


	/**
	 * Asks every held task to cancel and drops the references, so later task callbacks find the
	 * fields already null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (apiTask != null) {
			apiTask.cancel(false);
			apiTask = null;
		}

		if (downloadTask != null) {
			downloadTask.cancel(false);
			downloadTask = null;
		}

		if (extractTask != null) {
			extractTask.cancel(false);
			extractTask = null;
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	/**
	 * Returning false means the system will not call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	//----------------------------------------------------------------------------------------------
	// Update check job
	//----------------------------------------------------------------------------------------------

	private void checkUpdate(boolean forceUpdate) {
		// A check starts only when the service is IDLE, no API task is held, and the current
		// contents and their info both exist; otherwise the call does nothing and broadcasts
		// nothing.
		switch (state) {
			case IDLE:
				if (apiTask != null) {
					break;
				}

				ContentsManager cm = ContentsManager.getInstance();
				WebContents contents = cm.getCurrentContents(this);
				if (contents == null) {
					break;
				}

				ContentsInfo info = cm.getContentsInfo(contents.getId());
				if (info == null) {
					break;
				}

				// The state changes to CHECKING_UPDATE only when the task reports through
				// onApiInvokeStarted, not here; the non-null apiTask is what blocks a second check
				// in the meantime.
				apiTask = new AWSAPIInvokeTask();
				apiTask.setListener(this);
				AWSAPIInvokeTask.Param apiParam = apiTask.new Param();
				apiParam.cognitoIdentityId = "YOUR_COGNITO_IDENTITY_ID";
				apiParam.url = "https://contents-api.example/prod/contents/update";
				apiParam.method = "POST";

				// The request body sends the locally stored version, so the server can compare it
				// with its latest version.
				JSONObject body = new JSONObject();
				try {
					body.put("BuildUuid", "YOUR_BUILD_UUID");
					body.put("CurrentVersion", info.localVersion);
					body.put("ContentsUrlRequired", forceUpdate);
				}
				catch (JSONException ex) {
				}

				apiParam.body = body.toString();
				apiTask.execute(apiParam);
				break;

			default:
				break;
		}
	}


	/**
	 * Only requests cancellation; apiTask stays set until onApiInvokeCancelled clears it, so a new
	 * check is refused until then.
	 */
	private void cancelUpdateCheck() {
		if (apiTask == null) {
			return;
		}

		apiTask.cancel(false);
	}

	//----------------------------------------------------------------------------------------------
	// AWSAPIInvokeTask.Listener
	//----------------------------------------------------------------------------------------------

	@Override
	public void onApiInvokeStarted(AWSAPIInvokeTask task) {
		state = InternalState.CHECKING_UPDATE;

		Intent intent = new Intent(INTENT_ACTION_CONTENTS_UPDATE);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.CHECK_LATEST_CONTENTS_VERSION.value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public void onApiInvokeProgress(AWSAPIInvokeTask task, AWSAPIInvokeTask.Progress... progress) {
	}


	@Override
	public void onApiInvokeFinished(AWSAPIInvokeTask task, AWSAPIInvokeTask.Result result) {
		// Responses are handled only while CHECKING_UPDATE; a callback in any other state is
		// ignored and leaves apiTask as it is.
		switch (state) {
			case CHECKING_UPDATE: {
				// The state is reset before startDownload is called below, because startDownload
				// only acts in IDLE.
				state = InternalState.IDLE;
				apiTask = null;

				Intent intent = new Intent(INTENT_ACTION_CONTENTS_UPDATE);

				// A missing response, or contents or info that have gone missing since the
				// request, all end the check with NO_CONTENTS_UPDATE.
				if (result.response == null) {
					intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.NO_CONTENTS_UPDATE.value);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					return;
				}

				// The current contents and info are read again at response time instead of reusing
				// the values from the request.
				ContentsManager cm = ContentsManager.getInstance();
				WebContents contents = cm.getCurrentContents(this);
				if (contents == null) {
					intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.NO_CONTENTS_UPDATE.value);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					return;
				}

				ContentsInfo info = cm.getContentsInfo(contents.getId());
				if (info == null) {
					intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.NO_CONTENTS_UPDATE.value);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					return;
				}

				ContentsUpdateInfo options = new ContentsUpdateInfo(result.response);
				intent.putExtra(INTENT_LONG_EXTRA_KEY_CONTENTS_LATEST_VERSION, options.latestVersion);

				// An update needs a positive latest version that is above the local one; for
				// example, local 3 and latest 5 is an update, while latest 0 or latest 3 is not.
				if ((0 < options.latestVersion) && (info.localVersion < options.latestVersion)) {
					// The response carries a contents URL: download it right away
					if (options.contentsUrl != null) {
						// No broadcast is sent on this path; the download callbacks, including a
						// cancel from a failed start, report the result instead.
						startDownload(options);
						break;
					}

					intent.putExtra(
						INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE,
						ContentsUpdateState.NEW_CONTENTS_AVAILABLE.value);

					intent.putExtra(
						INTENT_BOOLEAN_EXTRA_KEY_FORCE_CONTENTS_UPDATE,
						options.forceUpdate);

					intent.putExtra(
						INTENT_BOOLEAN_EXTRA_KEY_SILENT_CONTENTS_UPDATE,
						options.silentUpdate);
				}
				else {
					intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.NO_CONTENTS_UPDATE.value);
				}

				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				break;
			}

			default:
				break;
		}
	}


	@Override
	public void onApiInvokeCancelled(AWSAPIInvokeTask task, AWSAPIInvokeTask.Result result) {
		// A cancelled check is reported to receivers as NO_CONTENTS_UPDATE; no separate state
		// value is sent for it here.
		switch (state) {
			case CHECKING_UPDATE: {
				state = InternalState.IDLE;
				apiTask = null;

				Intent intent = new Intent(INTENT_ACTION_CONTENTS_UPDATE);
				intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.NO_CONTENTS_UPDATE.value);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				break;
			}

			default:
				break;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Download job
	//----------------------------------------------------------------------------------------------

	private void startDownload(ContentsUpdateInfo options) {
		// Runs only in IDLE with no download task held; otherwise the request is dropped without
		// any broadcast.
		switch (state) {
			case IDLE:
				if (downloadTask != null) {
					break;
				}

				URL url;
				try {
					url = new URL(options.contentsUrl);
				}
				catch (MalformedURLException ex) {
					// Ends the check as a download that never began
					onDownloadCancelled(null, null);
					break;
				}

				File saveFile;
				try {
					// The archive goes to a uniquely named temporary file in the app cache
					// directory.
					saveFile = File.createTempFile("contents", ".tmp", getCacheDir());
				}
				catch (IOException ex) {
					onDownloadCancelled(null, null);
					break;
				}

				downloadTask = new HttpDownloadTask();
				downloadTask.setListener(this);
				HttpDownloadTask.Params params = downloadTask.new Params();
				params.url = url;
				params.httpMethod = "GET";
				params.saveFile = saveFile;
				// The update info rides along with the params, so onDownloadFinished can read the
				// latest version from result.options.
				params.options = options;
				downloadTask.execute(params);
				break;

			default:
				break;
		}
	}

	//----------------------------------------------------------------------------------------------
	// HttpDownloadTask.Listener
	//----------------------------------------------------------------------------------------------

	@Override
	public void onDownloadStarted(HttpDownloadTask task) {
		// The first progress broadcast is held back until 100 ms after the download starts.
		nextDownloadNotifyTime = System.currentTimeMillis() + 100L;
		state = InternalState.DOWNLOADING_CONTENTS;
	}


	@Override
	public void onDownloadProgress(HttpDownloadTask task, HttpDownloadTask.Progress... progress) {
		// Throttle: with a deadline of 1100, a call at 1050 is dropped; a call at 1120 broadcasts
		// and moves the deadline to 1220.
		long now = System.currentTimeMillis();
		if (now < nextDownloadNotifyTime) {
			return;
		}

		nextDownloadNotifyTime = now + 100L;

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

		// One call can carry several progress values; each one that passes the throttle becomes
		// its own broadcast.
		for (HttpDownloadTask.Progress p : progress) {
			Intent intent = new Intent(INTENT_ACTION_CONTENTS_UPDATE);
			intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.DOWNLOADING.value);
			intent.putExtra(INTENT_INT_EXTRA_KEY_DOWNLOAD_CURRENT_LENGTH, p.currentLength);
			intent.putExtra(INTENT_INT_EXTRA_KEY_DOWNLOAD_CONTENT_LENGTH, p.contentLength);
			manager.sendBroadcast(intent);
		}
	}


	@Override
	public void onDownloadFinished(HttpDownloadTask task, HttpDownloadTask.Result result) {
		// DOWNLOAD_FINISHED is broadcast for any result status; receivers tell success apart by
		// whether the contents extras are present.
		state = InternalState.IDLE;
		downloadTask = null;

		Intent intent = new Intent(INTENT_ACTION_CONTENTS_UPDATE);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.DOWNLOAD_FINISHED.value);

		// The URI and id extras are added only when the download succeeded, the options are a
		// ContentsUpdateInfo, a saved file exists, and the manager returns a contents entry.
		if (result.status == HttpDownloadTask.ResultStatus.SUCCESS) {
			final Object options = result.options;
			if (options instanceof ContentsUpdateInfo) {
				ContentsUpdateInfo update = (ContentsUpdateInfo)options;

				// The file URI string is what the manager stores for the new contents;
				// startExtract later parses it and reads the file scheme back to find the archive.
				if (result.saveFile != null) {
					Uri uri = Uri.fromFile(result.saveFile);
					UrlUtility.registerFile(this, result.saveFile);
					WebContents contents = ContentsManager.getInstance().addDownloadedContents(this, update.latestVersion, uri.toString());

					if (contents != null) {
						intent.putExtra(
							INTENT_PARCELABLE_EXTRA_KEY_DOWNLOADED_CONTENTS,
							uri);

						intent.putExtra(
							INTENT_STRING_EXTRA_KEY_CONTENTS_ID,
							contents.getId());
					}
				}
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public void onDownloadCancelled(HttpDownloadTask task, HttpDownloadTask.Result result) {
		// Also called with null arguments from startDownload when the URL or temporary file cannot
		// be made.
		state = InternalState.IDLE;
		downloadTask = null;

		Intent intent = new Intent(INTENT_ACTION_CONTENTS_UPDATE);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, ContentsUpdateState.DOWNLOAD_CANCELLED.value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------------
	// Extract job
	//----------------------------------------------------------------------------------------------

	private void startExtract(String contentsId) {
		// Only one extraction runs at a time, and an unknown contents id is ignored; neither case
		// broadcasts anything, and the InternalState is not checked here.
		if (extractTask != null) {
			return;
		}

		ContentsManager cm = ContentsManager.getInstance();
		ContentsInfo info = cm.getContentsInfo(contentsId);
		if (info == null) {
			return;
		}

		// Folder the extracted contents go into
		File contentsDir = cm.getContentsDir(this);

		extractTask = new ZipExtractTask(this);

		String assetPath = null;
		File archiveFile = null;
		boolean needCleanup = false;

		// The archive source is chosen from the stored URI: an app-asset URI is copied to a
		// temporary file, a file URI is used directly, and any other scheme or a null path leaves
		// both the asset path and the archive file null.
		Uri localUri = Uri.parse(info.localContents);
		String path = localUri.getPath();
		if (path != null) {
			String scheme = localUri.getScheme();

			// The leading slash is removed so the path is relative to the assets; for example the
			// path /a.zip becomes a.zip.
			if ("app-asset".equals(scheme)) {
				if (path.startsWith("/")) {
					path = path.substring(1);
				}

				// Copy the asset to a temporary file; if that fails, extract from the asset path
				try {
					archiveFile = File.createTempFile(
						"contents",
						".tmp",
						getCacheDir());

					FileUtility.copyAssetToFile(this, path, archiveFile);
					needCleanup = true;
				}
				catch (IOException ex) {
					// If the copy fails, the partly written temporary file is deleted and
					// extraction falls back to reading the asset path directly.
					if (archiveFile != null) {
						archiveFile.delete();
					}
					archiveFile = null;
					needCleanup = false;
					assetPath = path;
				}
			}
			else if ("file".equals(scheme)) {
				archiveFile = new File(path);
			}
		}

		extractTask.setListener(this);

		// Output goes to a subfolder named after the contents id inside the manager's contents
		// directory; needCleanup is true only when the archive is a temporary copy made above.
		ZipExtractTask.Parameter param = extractTask.new Parameter(
			assetPath,
			archiveFile,
			new File(contentsDir, contentsId),
			true,
			needCleanup);

		extractTask.execute(param);

		this.contentsId = contentsId;
	}

	//----------------------------------------------------------------------------------------------
	// ZipExtractTask.Listener
	//----------------------------------------------------------------------------------------------

	@Override
	public void onExtractStarted(ZipExtractTask task) {
		// Resets the extract throttle so the first progress broadcast comes at least 100 ms after
		// BEGIN.
		nextExtractNotifyTime = System.currentTimeMillis() + 100L;
		state = InternalState.EXTRACTING_CONTENTS;

		Intent intent = new Intent(INTENT_ACTION_CONTENTS_EXTRACT);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE, ContentsExtractState.BEGIN.value);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_ID, this.contentsId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public void onExtractProgress(ZipExtractTask task, ZipExtractTask.Progress progress) {
		long now = System.currentTimeMillis();
		if (now < nextExtractNotifyTime) {
			return;
		}

		nextExtractNotifyTime = now + 100L;

		// Uses the same 100 ms throttle as the download; this broadcast carries both the entry
		// counts and the byte lengths for the current file.
		Intent intent = new Intent(INTENT_ACTION_CONTENTS_EXTRACT);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE, ContentsExtractState.EXTRACTING.value);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_ID, this.contentsId);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_ARCHIVE_FILE_PATH, progress.archiveFilePath);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_EXTRACTING_FILE_PATH, progress.extractingFile.getAbsolutePath());
		intent.putExtra(INTENT_INT_EXTRA_KEY_TOTAL_ENTRY_COUNT, progress.totalEntryCount);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CURRENT_ENTRY, progress.currentEntry);
		intent.putExtra(INTENT_LONG_EXTRA_KEY_FILE_LENGTH, progress.fileLength);
		intent.putExtra(INTENT_LONG_EXTRA_KEY_EXTRACTED_LENGTH, progress.extractedLength);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public void onExtractCancelled(ZipExtractTask task, ZipExtractTask.Result result) {
		// The broadcast still carries the contents id, and the field is cleared only after it is
		// sent.
		state = InternalState.IDLE;
		extractTask = null;

		Intent intent = new Intent(INTENT_ACTION_CONTENTS_EXTRACT);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE, ContentsExtractState.CANCELLED.value);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_ID, this.contentsId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		this.contentsId = null;
	}


	@Override
	public void onExtractFinished(ZipExtractTask task, ZipExtractTask.Result result) {
		state = InternalState.IDLE;
		extractTask = null;
		// The extracted directory is recorded with the manager before EXTRACTED is broadcast, so
		// receivers reacting to the broadcast can already read it there.
		ContentsManager.getInstance().setExtractedDir(this, this.contentsId, result.extractPath);

		Intent intent = new Intent(INTENT_ACTION_CONTENTS_EXTRACT);
		intent.putExtra(INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE, ContentsExtractState.EXTRACTED.value);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_EXTRACTED_DIR, result.extractPath);
		intent.putExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_ID, this.contentsId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		this.contentsId = null;
	}
}
