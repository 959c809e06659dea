/*
 * Exposes four capture calls to the web layer: audio, video, image and image with overlay. Each
 * one launches a system capture activity and answers later from onActivityResult. Each start
 * method reserves a slot in pendingRequests under its method name before launching, so a second
 * call of the same kind gets APPLICATION_BUSY until the result removes the slot. Request codes 0
 * to 3 tie each launch back to its slot. Codes 0 to 2 look up the captured file through the
 * content resolver, while code 3 decodes a private cache file, draws the overlay from overlayParam
 * onto it and delivers the result.
 */
package com.fenmero.app.api.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.MediaUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class Capture extends ApiBase {
    private static final String logTag = "Fenmero_" + Capture.class.getSimpleName();

    // One pending request per API method name at a time
    private final HashMap<String, RequestData> pendingRequests = new HashMap<>();
    /**
     * Options of the pending overlay call, read back in onActivityResult for request code 3. A call
     * rejected as busy leaves them as they are.
     */
    private CaptureParam overlayParam = null;

    /**
     * Each method is registered with the runtime permissions it needs, and ApiBase.getPermissions
     * hands these arrays out by name. All four take JSON-object arguments, but only
     * captureWithOverlay reads them.
     */
    public Capture(Context context) {
        super(context);

        registerMethod("captureAudio", this::startAudioCapture, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        registerMethod("captureVideo", this::startVideoCapture, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        registerMethod("captureImage", this::startImageCapture, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        registerMethod("captureWithOverlay", this::startOverlayCapture, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * A BitmapDrawable hands back its own bitmap, so recycling the result also recycles the
     * drawable's bitmap. Other drawables are rendered at their intrinsic size into a new ARGB
     * bitmap. A null drawable, which Drawable.createFromPath gives for a file it cannot decode,
     * makes a call inside the try throw, and so does an intrinsic size of -1. In both cases the
     * method returns null.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * Builds the code/message map used for every error reply in this class: -1 UNKNOWN_ERROR, 1
     * APPLICATION_BUSY, 3 NO_MEDIA_FILES and 20 NOT_SUPPORTED.
     */
    private HashMap<String, Object> createErrorResult(int code, String message) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        return map;
    }

    /**
     * Draws the overlay onto baseBitmap in place, so baseBitmap must be mutable. A failure, such
     * as a photo or overlay that could not be decoded, is passed on to the caller.
     */
    private void drawOverlay(Bitmap baseBitmap, Bitmap overlayBitmap, boolean fill,
                             boolean keepAspectRatio) {
        try {
            int imageHeight = baseBitmap.getHeight();
            int imageWidth = baseBitmap.getWidth();
            int overlayHeight = overlayBitmap.getHeight();
            int overlayWidth = overlayBitmap.getWidth();

            Canvas canvas = new Canvas(baseBitmap);
            // FILTER_BITMAP_FLAG smooths the overlay when the matrix scales it.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix transform = new Matrix();

            RectF src = new RectF(0, 0, overlayWidth, overlayHeight);
            RectF dest = new RectF(0, 0, imageWidth, imageHeight);

            // With fill, setRectToRect scales the overlay to the photo. CENTER keeps proportions,
            // so a 100x50 overlay on a 400x400 photo becomes 400x200, drawn from y=100. FILL
            // stretches it to 400x400 by scaling x by 4 and y by 8.
            if (fill) {
                transform.setRectToRect(src, dest, keepAspectRatio ? Matrix.ScaleToFit.CENTER : Matrix.ScaleToFit.FILL);
            } else {
                // Without fill the overlay keeps its own size and is only moved so both centres
                // meet: the 100x50 overlay on a 400x400 photo is drawn from (150,175).
                transform.postTranslate(dest.centerX() - src.centerX(), dest.centerY() - src.centerY());
            }
            canvas.drawBitmap(overlayBitmap, transform, paint);
        } catch (Exception e) {
            throw new IllegalStateException("drawOverlay failed", e);
        }
    }

    /**
     * Handles the result for request code 3. It decodes the photo the camera wrote to the cache
     * file, draws the overlay, deletes the cache file and then delivers by param.mode, compared
     * after lower-casing. "url" saves a JPEG and sends its file details, and "base64" sends the
     * JPEG bytes as text. Any other value, including the default "library", adds the image to the
     * media store and sends only completion. Every failure along the way ends in one UNKNOWN_ERROR
     * reply.
     */
    private void processCapturedImage(String callerId, CaptureParam param) {
        try {
            // Same path that startOverlayCapture created and handed to the camera through
            // FileProvider; the two must stay in step.
            File cacheFile = new File(context.getFilesDir(), "temp/capture");
            String cachePath = cacheFile.getAbsolutePath();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Mutable so drawOverlay can draw on the decoded photo directly instead of on a copy.
            opts.inMutable = true;
            Bitmap capturedImage = BitmapFactory.decodeFile(cachePath, opts);
            Bitmap overlay = toBitmap(Drawable.createFromPath(param.overlayPath));

            // If the photo or the overlay could not be decoded, this call throws, and the caller
            // gets UNKNOWN_ERROR.
            drawOverlay(capturedImage, overlay, "true".equals(param.fill),
                    "true".equals(param.keepAspectRatio));
            // Reached only after drawing succeeded, so the cache file is removed here and not on
            // the failure path.
            overlay.recycle();
            cacheFile.delete();

            if (param.mode.toLowerCase().equals("url")) {
                // The JPEG goes to the public DCIM/Camera folder, which is created on first use.
                String mediaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
                File dir = new File(mediaPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Date currentDate = new Date();
                // Locale.US keeps the digits ASCII on any device language, and the millisecond
                // field separates captures taken within the same second.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_S", Locale.US);
                String fileName = simpleDateFormat.format(currentDate) + ".jpg";

                File imageFile = new File(mediaPath + "/" + fileName);
                try (FileOutputStream output = new FileOutputStream(imageFile)) {
                    // Encodes at quality 90 into memory, then writes in one call;
                    // try-with-resources closes the file even when compress or write throws.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    capturedImage.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                    output.write(byteArrayOutputStream.toByteArray());
                    output.flush();
                }

                String fullPath = imageFile.getAbsolutePath();

                HashMap<String, Object> map = new HashMap<>();
                // Same keys as the entries built in onActivityResult, but sent as a single map
                // rather than inside a list. lastModifiedDate is whole seconds, so 5,999 ms gives
                // 5.
                map.put("fullPath", "file://" + fullPath);
                map.put("name", imageFile.getName());
                map.put("lastModifiedDate", (int) (imageFile.lastModified() / 1000));
                map.put("type", getMimeType(fullPath));
                map.put("size", imageFile.length());

                sendPartialResponse(callerId, map);
            } else if (param.mode.toLowerCase().equals("base64")) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                capturedImage.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                // NO_WRAP keeps the base64 text on one line.
                sendPartialResponse(callerId, Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
            } else {
                // insertImage answers null when it fails.
                if (MediaStore.Images.Media.insertImage(context.getContentResolver(), capturedImage, "", "") == null) {
                    throw new IllegalStateException("insertImage failed");
                }
                sendComplete(callerId);
            }
        } catch (Exception e) {
            // onActivityResult already removed the slot before calling here, so nothing needs
            // releasing, and the caller learns only code -1.
            sendResponse(callerId, createErrorResult(-1, "UNKNOWN_ERROR"));
        }
    }

    /**
     * Allows one pending request per key. For a second call for the same key nothing is stored,
     * and its start method answers APPLICATION_BUSY.
     */
    private boolean acquireRequest(String key, RequestData data) {
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(key)) {
                return false;
            }

            pendingRequests.put(key, data);
            return true;
        }
    }

    /**
     * Audio stores no output URI, so the recorder must return its file in the intent data.
     * Returning false after launching lets dispatchMethod send its immediate null reply, and the
     * real answer follows from onActivityResult. Returning true means this method has already
     * replied.
     */
    private boolean startAudioCapture(String callerId, JSONObject args) {
        if (acquireRequest("captureAudio", new RequestData(callerId, null))) {
            try {
                Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                startIntentForResult(intent, 0);
                return false;
            } catch (Exception e) {
                // The slot is freed before replying so the next call is not refused as busy. An
                // ActivityNotFoundException from a device with no recorder app lands here.
                releaseRequest("captureAudio");
                sendResponse(callerId, createErrorResult(20, "NOT_SUPPORTED"));
                return true;
            }
        }

        sendResponse(callerId, createErrorResult(1, "APPLICATION_BUSY"));
        return true;
    }

    private boolean startImageCapture(String callerId, JSONObject args) {
        // The output URI is stored in the slot so onActivityResult can fall back to it when the
        // camera returns no data URI.
        RequestData requestData = new RequestData(callerId, MediaUtility.createImageUri(context, ""));
        if (acquireRequest("captureImage", requestData)) {
            try {
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, requestData.outputUri);
                startIntentForResult(intent, 1);
                return false;
            } catch (Exception e) {
                releaseRequest("captureImage");
                sendResponse(callerId, createErrorResult(20, "NOT_SUPPORTED"));
                return true;
            }
        }

        sendResponse(callerId, createErrorResult(1, "APPLICATION_BUSY"));
        return true;
    }

    private boolean startVideoCapture(String callerId, JSONObject args) {
        // Mirrors startImageCapture, with a video URI and request code 2.
        RequestData requestData = new RequestData(callerId, MediaUtility.createVideoUri(context, ""));
        if (acquireRequest("captureVideo", requestData)) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, requestData.outputUri);
                startIntentForResult(intent, 2);
                return false;
            } catch (Exception e) {
                releaseRequest("captureVideo");
                sendResponse(callerId, createErrorResult(20, "NOT_SUPPORTED"));
                return true;
            }
        }

        sendResponse(callerId, createErrorResult(1, "APPLICATION_BUSY"));
        return true;
    }

    /**
     * Builds the overlay options from args, with defaults of an empty path, mode "library", no
     * fill and kept aspect ratio. The getString calls run in order and stop at the first missing
     * key or at null args. Values read before that point keep what args held, and the rest keep
     * their defaults.
     */
    private boolean startOverlayCapture(String callerId, JSONObject args) {
        // This local shadows the field of the same name.
        CaptureParam overlayParam = new CaptureParam();
        overlayParam.overlayPath = "";
        overlayParam.mode = "library";
        overlayParam.fill = "false";
        overlayParam.keepAspectRatio = "true";

        try {
            overlayParam.overlayPath = args.getString("overlayImage");
            overlayParam.mode = args.getString("mode");
            overlayParam.fill = args.getString("fill");
            overlayParam.keepAspectRatio = args.getString("keepAspectRatio");
        } catch (Exception e) {
        }

        // Resolved against the current web contents, and the file-system path of the URI is what
        // processCapturedImage decodes. Without a web view the raw argument is kept.
        Uri uri = resolveUri(overlayParam.overlayPath);
        if (uri != null) {
            overlayParam.overlayPath = uri.getPath();
        }

        if (acquireRequest("captureWithOverlay", new RequestData(callerId, null))) {
            this.overlayParam = overlayParam;
            try {
                // The camera writes into a fresh empty file. Parent folders are made first so
                // createNewFile does not fail, and the write grant on the FileProvider URI lets
                // the camera app fill it.
                File cacheFile = new File(context.getFilesDir(), "temp/capture");
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                cacheFile.getParentFile().mkdirs();
                cacheFile.createNewFile();

                // getUriForFile throws when the authority or this path is not configured for the
                // provider, and that ends in NOT_SUPPORTED just like a missing camera.
                Uri photoUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", cacheFile);

                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startIntentForResult(intent, 3);
                return false;
            } catch (Exception e) {
                releaseRequest("captureWithOverlay");
                sendResponse(callerId, createErrorResult(20, "NOT_SUPPORTED"));
                return true;
            }
        }

        sendResponse(callerId, createErrorResult(1, "APPLICATION_BUSY"));
        return true;
    }

    /**
     * Frees a slot after a failed launch. The result path uses removeRequest instead because it
     * needs the stored data.
     */
    private void releaseRequest(String key) {
        synchronized (pendingRequests) {
            pendingRequests.remove(key);
        }
    }

    /**
     * Takes the text after the last dot anywhere in the string and asks MimeTypeMap, so "/x/a.jpg"
     * gives "jpg" and then image/jpeg. It returns null when there is no dot, when the only dot is
     * at index 0, or when the extension is unknown.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = null;
        int sepIndex = url.lastIndexOf(".");
        if (sepIndex > 0) extension = url.substring(sepIndex + 1);

        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
        if (extension != null) type = typeMap.getMimeTypeFromExtension(extension);
        return type;
    }

    /**
     * Returns null when no slot exists, for instance when a result for the same code arrives
     * twice; onActivityResult then sends nothing.
     */
    private RequestData removeRequest(String key) {
        synchronized (pendingRequests) {
            return pendingRequests.remove(key);
        }
    }

    /**
     * Only request codes 0 to 3 are handled, and any other code is ignored. For codes 0 to 2 a
     * successful result is traced through the content resolver to a file path. A cancelled capture
     * or any failure on the way ends in NO_MEDIA_FILES, but a missing slot sends nothing at all.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 0 && requestCode != 1 && requestCode != 2 && requestCode != 3) {
            return;
        }

        // Read before the switch; only case 3 uses it.
        CaptureParam param = overlayParam;
        String key = "";
        RequestData requestData = null;
        String fieldToRetrieve = "";
        switch (requestCode) {
            case 0:
                key = "captureAudio";
                // DATA is the media-store column holding the file path; each case reads the column
                // of its own media type.
                fieldToRetrieve = MediaStore.Audio.Media.DATA;
                requestData = removeRequest(key);
                break;
            case 1:
                key = "captureImage";
                fieldToRetrieve = MediaStore.Images.Media.DATA;
                requestData = removeRequest(key);
                break;
            case 2:
                key = "captureVideo";
                fieldToRetrieve = MediaStore.Video.Media.DATA;
                requestData = removeRequest(key);
                break;
            case 3:
                // The overlay path skips the media-store lookup below. A cancelled capture ends in
                // NO_MEDIA_FILES, as for the other methods.
                requestData = removeRequest("captureWithOverlay");
                if (requestData != null && resultCode != Activity.RESULT_OK)
                    sendResponse(requestData.callerId, createErrorResult(3, "NO_MEDIA_FILES"));
                else if (requestData != null)
                    processCapturedImage(requestData.callerId, param);
                return;
        }

        if (requestData == null) {
            return;
        }

        String callerId = requestData.callerId;
        Uri capturedUri = null;
        // A URI in the intent data wins over the stored outputUri. For audio, outputUri is null,
        // so without a data URI the reply is NO_MEDIA_FILES.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                capturedUri = data.getData();
            }

            if (capturedUri == null) {
                capturedUri = requestData.outputUri;
            }
        }

        if (capturedUri != null) {
            // The cursor is closed by try-with-resources. A null cursor skips the block, and an
            // empty cursor or a missing column makes it throw; both cases fall through to
            // NO_MEDIA_FILES.
            try (Cursor cursor = context.getContentResolver().query(capturedUri, null, null, null, null)) {
                if (cursor != null) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(fieldToRetrieve);
                    String fullPath = cursor.getString(index);

                    File file = new File(fullPath);

                    // The reply is a list holding one file map, unlike the single map sent in the
                    // overlay url mode.
                    ArrayList<HashMap<String, Object>> results = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("fullPath", "file://" + fullPath);
                    map.put("name", file.getName());
                    map.put("lastModifiedDate", (int) (file.lastModified() / 1000));
                    map.put("type", getMimeType(fullPath));
                    map.put("size", file.length());
                    results.add(map);
                    sendPartialResponse(callerId, results);
                    return;
                }
            } catch (Exception e) {
            }
        }

        sendResponse(callerId, createErrorResult(3, "NO_MEDIA_FILES"));
    }

    /**
     * Holds strings as they come from JSON. fill and keepAspectRatio count as true only for
     * exactly "true", and mode is lower-cased before it is compared.
     */
    private static class CaptureParam {
        private String overlayPath = "";
        private String mode = "library";
        private String fill = "false";
        private String keepAspectRatio = "true";
    }

    /**
     * One pending slot: the caller to answer and, for image and video, the URI passed as
     * EXTRA_OUTPUT.
     */
    private class RequestData {
        String callerId;
        Uri outputUri;

        private RequestData(String callerId, Uri outputUri) {
            this.callerId = callerId;
            this.outputUri = outputUri;
        }
    }
}
