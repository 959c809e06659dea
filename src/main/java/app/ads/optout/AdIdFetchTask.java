/*
 * Fetches the advertising ID and limit-ad-tracking flag off the main thread, saves both through
 * AdStorage under the controller's keys, then hands control back to the owning AdOptOutController.
 * Each of the three caught failures shows a message and yields false. onPostExecute turns false
 * into a FAILURE_INIT_REQUEST report to the owner's callback, while true leads to
 * owner.onAdIdFetched.
 */
package app.ads.optout;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import app.ads.sdk.core.consent.OptState;
import app.ads.sdk.core.request.AdRequestReporter;
import app.ads.sdk.core.util.AdMessages;
import app.ads.sdk.core.util.AdStorage;

class AdIdFetchTask extends AsyncTask<Void, Void, Boolean> {
  final AdOptOutController owner;

  AdIdFetchTask(AdOptOutController owner) {
    this.owner = owner;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // A task cancelled in onPreExecute stops here; AsyncTask then calls onCancelled instead of
    // onPostExecute, so no failure is reported.
    if (isCancelled()) {
      return false;
    }

    try {
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(owner.context);

      // Stores the advertising ID and the user's ad-tracking choice.
      AdStorage.save(owner.context, AdOptOutController.AD_ID_KEY, info.getId());
      // Limited tracking maps to OPT_OUT, otherwise OPT_IN, and the state is stored as its integer
      // value.
      int optState = (info.isLimitAdTrackingEnabled() ? OptState.OPT_OUT : OptState.OPT_IN).getValue();

      AdStorage.save(owner.context, AdOptOutController.OPT_OUT_KEY, optState);
    } catch (IOException e) {
      AdMessages.showMessage(owner.context, e.getMessage());
      return false;
    } catch (GooglePlayServicesNotAvailableException e) {
      // The message text is looked up by resource name in the host app's package.
      int msgResId = owner.context
          .getResources()
          .getIdentifier("error_msg_gps_not_available", "string", owner.context.getPackageName());
      AdMessages.showMessage(owner.context, msgResId);
      return false;
    } catch (GooglePlayServicesRepairableException e) {
      int msgResId = owner.context
          .getResources()
          .getIdentifier("error_msg_gps_not_repairable", "string", owner.context.getPackageName());
      AdMessages.showMessage(owner.context, msgResId);
      return false;
    }

    return true;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    // Lets the controller abort before the background fetch starts.
    if (owner.cancelRequested) {
      cancel(true);
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);

    if (!result) {
      AdRequestReporter.report(owner.context, AdRequestReporter.Status.FAILURE_INIT_REQUEST, owner.callback);
      return;
    }

    owner.onAdIdFetched();
  }
}
