package jp.oblenex.gomanetsu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.api.core.ApiConnector;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.ui.views.AppWebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part, as Android plays it on a device: runs the app's contents service for its
 * binding, starts MainActivity, runs the main looper, and reads what the page receives.
 */
public final class AppHost {
    public final MainActivity activity;
    public final AppWebView webView;

    private AppHost(MainActivity activity) {
        this.activity = activity;
        this.webView = (AppWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Starts the app with that intent (null for the launcher's) and runs it until a page is shown.
     */
    public static AppHost start(Intent intent) {
        return start(intent, () -> { });
    }

    /**
     * As start(intent), running beforeLaunch in the new process first, e.g. to register a receiver.
     */
    public static AppHost start(Intent intent, Runnable beforeLaunch) {
        try {
            // A new process on a device: no local receiver is left from an earlier start.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        beforeLaunch.run();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, ContentsUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(ContentsUpdateService.class).onBind(bind));
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        host.runUntil(() -> host.webView.getUrl() != null);
        return host;
    }

    public void grantAllPermissions() {
        try {
            shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the page's script calls: FenmeroApi.invoke(apiName, callerId, methodName, params).
     */
    public void invoke(String apiName, String callerId, String methodName, String params) {
        ((ApiConnector) shadowOf(webView).getJavascriptInterface("FenmeroApi")).invoke(apiName, callerId, methodName, params);
    }

    /**
     * Runs the main looper, background tasks going on, until done holds; fails after 20 s.
     */
    public void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; the page got " + ((RecordingWebView) Shadow.extract(webView)).scripts);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The first message Fenmero.receive got of that type whose id or event name is key, or null.
     */
    public JSONObject find(String type, String key) {
        RecordingWebView shadow = Shadow.extract(webView);
        for (String script : shadow.scripts) {
            try {
                JSONObject message = new JSONObject(script.substring("Fenmero.receive(".length(), script.length() - 1));
                if (type.equals(message.getString("type")) && (key.equals(message.getString("id")) || key.equals(message.optString("name")))) {
                    return message;
                }
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return null;
    }

    /**
     * Runs the app until that message arrives, and returns it.
     */
    public JSONObject await(String type, String key) {
        runUntil(() -> find(type, key) != null);
        return find(type, key);
    }
}
