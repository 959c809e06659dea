/*
 * Robolectric tests for the Capture API against a fake media store registered under the "media"
 * authority, whose URIs map to files in the app's files directory. camera() makes a call and
 * returns the camera intent it started. Each test writes the file the camera would have written,
 * delivers a result and checks the JSON reply or the JavaScript the web view evaluated.
 */
package com.fenmero.app.api.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.oblenex.gomanetsu.AppHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private AppHost host;

    // The device's media store: a row's file is named by its table and display name.
    public static class Media extends ContentProvider {
        /**
         * Set in setUp to the activity's files directory.
         */
        static File dir;
        static File file(Uri u) { return new File(dir, u.getPathSegments().get(1) + u.getLastPathSegment()); }
        public boolean onCreate() { return true; }
        /**
         * No row is stored. The returned URI is the table URI with the display name appended,
         * which file() can later map back to a file.
         */
        public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, v.getAsString("_display_name")); }
        /**
         * Ignores the projection and selection and returns one row whose "_data" column holds the
         * mapped file path.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{file(u)});
            return c;
        }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        host = AppHost.start(null);
        host.grantAllPermissions();
        Media.dir = host.activity.getFilesDir();
        // Registers the fake provider under the "media" authority, which the media store URIs use.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    private Intent camera(String id, String method, String params) {
        host.invoke("Capture", id, method, params);
        // Starting the camera can happen after invoke returns, so the test waits until an activity
        // start has been recorded.
        host.runUntil(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(host.activity).getNextStartedActivityForResult().intent;
    }

    private static void write(File f, Bitmap b, Bitmap.CompressFormat format) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            // A null bitmap writes 7 zero bytes, which gives the size of 7 checked below.
            if (b == null) out.write(new byte[7]); else b.compress(format, 100, out);
        }
    }

    @Test
    public void captureImageAndVideo() throws Exception {
        String[][] cases = {{"captureImage", "images", "image/jpeg"}, {"captureVideo", "video", "video/mp4"}};
        for (String[] c : cases) {
            Intent intent = camera(c[0], c[0], "{}");
            File f = Media.file(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            write(f, null, null);
            // The time is set in milliseconds. The reply's lastModifiedDate is in seconds,
            // 1797242400000 / 1000 = 1797242400.
            assertTrue(f.setLastModified(1797242400000L));
            shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, null);
            JSONObject r = host.await("partialResponse", c[0]).getJSONArray("param").getJSONObject(0);
            // The file name starts with the table segment, "images" or "video", as file() builds
            // it.
            assertTrue(f.getName().startsWith(c[1]));
            assertEquals("file://" + f, r.getString("fullPath"));
            assertEquals(f.getName(), r.getString("name"));
            assertEquals(7, r.getInt("size"));
            assertEquals(1797242400, r.getInt("lastModifiedDate"));
            assertEquals(c[2], r.getString("type"));
        }
    }

    @Test
    public void cancelledWhileBusy() throws Exception {
        Intent intent = camera("c1", "captureImage", "{}");
        host.invoke("Capture", "c2", "captureImage", "{}");
        // A second capture while the first camera screen is open is refused with APPLICATION_BUSY.
        assertEquals("APPLICATION_BUSY", host.await("response", "c2").getJSONObject("param").getString("message"));
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // After a cancel, the first call's id is answered with NO_MEDIA_FILES in the JavaScript
        // run on the page.
        host.runUntil(() -> shadowOf(host.webView).getLastEvaluatedJavascript().matches(".*\"c1\".*NO_MEDIA_FILES.*"));
    }

    @Test
    public void overlayAsBase64() throws Exception {
        Bitmap overlay = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.RED);
        // The overlay is placed in contents/1, the directory where ApiConnectorTest finds the
        // extracted index.html.
        write(new File(Media.dir, "contents/1/o.png"), overlay, Bitmap.CompressFormat.PNG);
        // cancelled in the default library mode
        Intent cancelled = camera("l", "captureWithOverlay", "{\"overlayImage\":\"o.png\"}");
        shadowOf(host.activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        host.runUntil(() -> shadowOf(host.webView).getLastEvaluatedJavascript().matches(".*\"l\".*NO_MEDIA_FILES.*"));
        Intent intent = camera("o", "captureWithOverlay", "{\"overlayImage\":\"o.png\",\"mode\":\"base64\"}");
        File f = new File(Media.dir, "temp/capture");
        // In base64 mode the camera writes to temp/capture, shared through a FileProvider URI,
        // instead of a media store entry.
        assertEquals(FileProvider.getUriForFile(host.activity, "jp.oblenex.gomanetsu.provider", f), intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        write(f, photo, Bitmap.CompressFormat.JPEG);
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, null);
        byte[] jpeg = Base64.decode(host.await("partialResponse", "o").getString("param"), 0);
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The result keeps the photo's 40×30 size.
        assertEquals(40, result.getWidth());
        assertEquals(30, result.getHeight());
        assertTrue(Color.blue(result.getPixel(2, 2)) > 200);
        // A corner pixel still shows the blue photo, and the centre pixel (20, 15) shows the red
        // overlay.
        assertTrue(Color.red(result.getPixel(20, 15)) > 200);
    }
}
