/*
 * Stand-in for the ad SDK's storage (ad services are not rebuilt here): the app's
 * SharedPreferences.
 */
package app.ads.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AdStorage {
    private static final String PREFERENCES_NAME = "AdStorage";

    private AdStorage() {
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
