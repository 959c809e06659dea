/*
 * Robolectric tests of startup and of the page bridge through AppHost. They check that the
 * extracted bundled start page is loaded, that calls are answered through the page, including
 * calls to an unknown API name, and that a call waits for the user's permission answer before it
 * runs or fails.
 */
package com.fenmero.app.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import jp.oblenex.gomanetsu.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApiConnectorTest {
    @Test
    public void startShowsExtractedBundledStartPage() throws Exception {
        AppHost host = AppHost.start(null);
        File index = new File(host.activity.getFilesDir(), "contents/1/index.html");
        // Startup extracts the bundled contents to files/contents/1 and loads its index.html as a
        // file URL.
        assertEquals(Uri.fromFile(index).toString(), host.webView.getUrl());
        // The extracted page contains the text "receive: function (message)".
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("receive: function (message)"));
    }

    @Test
    public void bridgeAnswersThroughThePage() throws Exception {
        AppHost host = AppHost.start(null);
        host.grantAllPermissions();
        host.invoke("Bluetooth", "c1", "isSupported", "{}");
        assertEquals(true, host.await("partialResponse", "c1").get("param"));
        host.invoke("Nothing", "c2", "isSupported", null);
        // A call to an API name that is not registered gets a "response" whose param is null.
        assertTrue(host.await("response", "c2").isNull("param"));
    }

    @Test
    public void callWaitsForPermissions() throws Exception {
        AppHost host = AppHost.start(null);
        host.invoke("Bluetooth", "refused", "isSupported", "{}");
        // Without granted permissions no partialResponse is sent yet; the call waits for the
        // user's answer.
        assertNull(host.find("partialResponse", "refused"));
        answerPermissions(host, PackageManager.PERMISSION_DENIED);
        // A denial ends the call with a null-param response.
        assertTrue(host.await("response", "refused").isNull("param"));

        host.invoke("Bluetooth", "granted", "isSupported", "{}");
        // Permissions are granted before the answer is delivered, so the API's own checks pass
        // once the call resumes.
        host.grantAllPermissions();
        answerPermissions(host, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, host.await("partialResponse", "granted").get("param"));
    }

    /** The user's answer, as the system's permission screen returns it to the activity. */
    private static void answerPermissions(AppHost host, int last) {
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Only the last entry is set. The others stay 0, which is PERMISSION_GRANTED, so three
        // permissions answered with a denial give [0, 0, -1].
        results[results.length - 1] = last;
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivers the answer as an activity result under the "@android:requestPermissions:"
        // who-string, the path the platform uses to reach onRequestPermissionsResult.
        activity.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }
}
