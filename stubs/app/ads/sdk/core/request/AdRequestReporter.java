/*
 * Stand-in for the ad SDK's request reporter (ad services are not rebuilt here): it hands the
 * status to the caller's callback.
 */
package app.ads.sdk.core.request;

import android.content.Context;

public final class AdRequestReporter {

    public enum Status {
        SUCCESS,
        FAILURE_INIT_REQUEST
    }

    public interface Callback {
        void onReport(Status status);
    }

    private AdRequestReporter() {
    }

    public static void report(Context context, Status status, Callback callback) {
        if (callback != null) {
            callback.onReport(status);
        }
    }
}
