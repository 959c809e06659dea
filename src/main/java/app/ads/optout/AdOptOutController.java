package app.ads.optout;

import android.content.Context;

import app.ads.sdk.core.request.AdRequestReporter;

/**
 * Fetches the advertising ID and the user's limit-ad-tracking choice for the app's ad code, and
 * reports the outcome to its callback.
 */
public class AdOptOutController {
  public static final String AD_ID_KEY = "ad_id";
  public static final String OPT_OUT_KEY = "ad_opt_out";

  final Context context;
  final AdRequestReporter.Callback callback;
  volatile boolean cancelRequested;
  private AdIdFetchTask task;

  public AdOptOutController(Context context, AdRequestReporter.Callback callback) {
    this.context = context;
    this.callback = callback;
  }

  /** Starts the fetch off the main thread; call on the main thread. */
  public void start() {
    task = new AdIdFetchTask(this);
    task.execute();
  }

  /** Stops a fetch: nothing is reported afterwards. */
  public void cancel() {
    cancelRequested = true;
    if (task != null) {
      task.cancel(true);
    }
  }

  void onAdIdFetched() {
    AdRequestReporter.report(context, AdRequestReporter.Status.SUCCESS, callback);
  }
}
