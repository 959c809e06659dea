/*
 * Stand-in for the ad SDK's user messages (ad services are not rebuilt here): a Toast, shown on
 * the main thread whatever thread asks.
 */
package app.ads.sdk.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class AdMessages {
    private AdMessages() {
    }

    public static void showMessage(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * A resId of 0 shows nothing.
     */
    public static void showMessage(Context context, int resId) {
        if (resId != 0) {
            showMessage(context, context.getString(resId));
        }
    }
}
