/*
 * Robolectric tests for AdOptOutController, which report each status through the callback into the
 * got list. They check the failure report, the toast and the untouched AdStorage preferences, and
 * that cancelling before the background task runs reports nothing.
 */
package app.ads.optout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import app.ads.sdk.core.request.AdRequestReporter.Status;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdOptOutControllerTest {
    Application app = RuntimeEnvironment.getApplication();
    List<Status> got = new ArrayList<>();
    /**
     * Each status the controller reports is appended to got.
     */
    AdOptOutController c = new AdOptOutController(app, got::add);

    @Test
    public void reportsFailureWithoutPlayServices() throws Exception {
        // Without the Play Store, then with it but still without Google Play services.
        for (boolean store : new boolean[]{false, true}) {
            if (store) {
                PackageInfo vending = new PackageInfo();
                vending.packageName = "com.android.vending";
                shadowOf(app.getPackageManager()).installPackage(vending);
                // Cleared between passes so the second pass checks only its own report and toast.
                got.clear();
                ShadowToast.reset();
            }
            c.start();
            // Polls at most 4000 times, sleeping 5 ms each time (about 20 s), and idles the main
            // looper so results posted to it are delivered. It stops at the first status.
            for (int i = 0; got.isEmpty() && i < 4000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // Exactly one status, the init failure.
            assertEquals(List.of(Status.FAILURE_INIT_REQUEST), got);
            if (store) {
                // The library's own message, shown as it is.
                assertNotNull(ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(app.getString(jp.oblenex.gomanetsu.R.string.error_msg_gps_not_available), ShadowToast.getTextOfLatestToast());
            }
            assertTrue(app.getSharedPreferences("AdStorage", 0).getAll().isEmpty());
        }
    }

    @Test
    public void cancelBeforeRunReportsNothing() throws Exception {
        List<Runnable> queue = new ArrayList<>();
        // The executor only queues the task, so cancel runs before any background work starts.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
        c.start();
        c.cancel();
        // The queued task runs on a separate thread, as in the background. Idling the looper then
        // delivers anything it posted.
        Thread t = new Thread(queue.get(0));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
