/*
 * Bridges the web layer's geolocation calls to a GeoLocationManager and turns the manager's
 * callbacks back into web messages. The constructor registers getCurrentPosition, watchPosition
 * and clearWatch, and each of them normalizes its JSON parameters through parseRequestData before
 * handing them to the manager. The manager answers through the listener methods here. One-shot
 * fixes go back as a partial response under the request's callbackId, watch updates are pushed as
 * onWatchPosition events tagged with the watch id, and errors are sent as a response under the
 * watch id the manager passes. Back-press and configuration changes are forwarded to the manager
 * after the base class handles them.
 */
package com.fenmero.app.api.geolocation;

import android.Manifest;
import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class GeoLocation extends ApiBase implements GeoLocationManager.GeoLocationListener {

    private static final String TAG = "Fenmero_" + GeoLocation.class.getSimpleName();
    /**
     * Used when the request's frequency is missing, zero or negative.
     */
    public static final long DEFAULT_FREQUENCY = 10 * 1000;
    public static final boolean DEFAULT_ENABLE_HIGH_ACCURACY = false;

    public GeoLocation(Context context) {
        super(context);
        manager = new GeoLocationManager(context, this);

        registerMethod("getCurrentPosition", (String callbackId, JSONObject params) -> getCurrentPosition(callbackId, params));
        registerMethod("watchPosition",      (String callbackId, JSONObject params) -> watchPosition(callbackId, params));
        registerMethod("clearWatch",         (String callbackId, JSONObject params) -> clearWatch(callbackId, params));
    }

    private class RequestData {
        public String watchId;
        public long timeout;
        public long frequency;
        public boolean enableHighAccuracy;
        public long maximumAge;
    }

    /**
     * Assigned in the constructor. This null initializer runs right after super(context) and
     * before the constructor body, so it does not undo that assignment.
     */
    private GeoLocationManager manager = null;

    /**
     * A missing, zero or negative timeout, maximumAge or frequency falls back to its default. For
     * example, a timeout of -5 becomes 60000 and a frequency of 0 becomes 10000.
     */
    private RequestData parseRequestData(JSONObject params) {
        RequestData data = new RequestData();

        // optString yields an empty string, not null, when watchId is absent.
        data.watchId = params.optString("watchId");

        data.timeout = 1000 * 60; // default 60s
        final long timeout = params.optLong("timeout", data.timeout);
        if (timeout > 0) {
            data.timeout = timeout;
        }

        data.maximumAge = 0; // default 0s
        final long maximumAge = params.optLong("maximumAge", data.maximumAge);
        if (maximumAge > 0) {
            data.maximumAge = maximumAge;
        }

        data.frequency = DEFAULT_FREQUENCY;
        final long frequency = params.optLong("frequency", data.frequency);
        if (frequency > 0) {
            data.frequency = frequency;
        }

        data.enableHighAccuracy = params.optBoolean("enableHighAccuracy", DEFAULT_ENABLE_HIGH_ACCURACY);

        return data;
    }

    private boolean clearWatch(String callbackId, JSONObject params) {
        final RequestData data = parseRequestData(params);

        // Only watchId is read; the other parsed fields are ignored here.
        manager.clearWatch(data.watchId);

        return true;
    }

    private boolean getCurrentPosition(String callbackId, JSONObject params) {
        final RequestData data = parseRequestData(params);

        // Call with long.
        manager.getCurrentPosition(
                callbackId,
                data.frequency,
                data.timeout,
                data.maximumAge,
                data.enableHighAccuracy);

        // Returning true only reports that the call was accepted; the position itself arrives
        // later through onCurrentPosition or onError.
        return true;
    }

    /**
     * A null watchId leaves out the id key, and a null crd leaves out coords and timestamp, so the
     * map can be empty.
     */
    private HashMap<String, Object> buildPositionResult(String watchId, GeoLocationManager.CoordinateData crd) {
        HashMap<String, Object> result = new HashMap<>();
        if (watchId != null) {
            result.put("id", watchId);
        }
        if (crd != null) {
            HashMap<String, Object> coords = new HashMap<>();
            coords.put("latitude",          crd.latitude);
            coords.put("longitude",         crd.longitude);
            coords.put("altitude",          crd.altitude);
            // The fix's accuracy is sent to the web under the key distance.
            coords.put("distance",          crd.accuracy);
            coords.put("altitudeAccuracy",  crd.altitudeAccuracy);
            coords.put("heading",           crd.heading);
            coords.put("speed",             crd.speed);
            result.put("coords",            coords);

            result.put("timestamp",         crd.time);
        }

        return result;
    }

    private boolean watchPosition(String callbackId, JSONObject params) {
        final RequestData data = parseRequestData(params);

        // Call with long.
        manager.watchPosition(
                callbackId,
                data.watchId,
                data.frequency,
                data.timeout,
                data.maximumAge,
                data.enableHighAccuracy);

        return true;
    }

    // GeoLocationManager.GeoLocationListener
    @Override
    public void onPositionChanged(String watchId, GeoLocationManager.CoordinateData crd) {
        // Each watch update becomes its own onWatchPosition event rather than a reply to a
        // callback, so one watch can deliver any number of positions.
        final HashMap<String, Object> result = buildPositionResult(watchId, crd);
        sendToWeb("onWatchPosition", result);
    }

    @Override
    public void onError(String watchId, String code, String message) {
        final HashMap<String, Object> err = new HashMap<>();
        err.put("code", code);
        err.put("message", message);
        // The error map is sent as a response addressed by the watch id the manager reports.
        sendResponse(watchId, err);
    }

    @Override
    public void onCurrentPosition(String callbackId, GeoLocationManager.CoordinateData crd) {
        final HashMap<String, Object> partial = buildPositionResult(null, crd);
        sendPartialResponse(callbackId, partial);
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();

        manager.onBackPressed();
    }

    @Override
    protected void onConfigChanged() {
        super.onConfigChanged();

        manager.onConfigChanged();
    }

    @Override
    protected String[] getDefaultPermissions() {
        return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
    }
}
