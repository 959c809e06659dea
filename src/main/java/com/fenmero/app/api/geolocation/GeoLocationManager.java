/*
 * Serves the page's geolocation calls from LocationManager, choosing GPS or the network provider
 * for each call. getCurrentPosition answers from a fresh enough last fix. Otherwise it registers a
 * Request that both listens for one update and waits on the main-thread handler as its timeout;
 * whichever runs first stops it. watchPosition registers a Watch under its id that reports every
 * fix, and it reports a timeout only while no fix has come. Updates and timeouts both run on the
 * main looper, so watches and requests are touched from one thread; onBackPressed clears both.
 */
package com.fenmero.app.api.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Current position and position watches on android.location.LocationManager.
 */
public class GeoLocationManager {

    public interface GeoLocationListener {
        void onPositionChanged(String watchId, CoordinateData crd);

        void onError(String id, String code, String message);

        void onCurrentPosition(String callbackId, CoordinateData crd);
    }

    public static class CoordinateData {
        public double latitude;
        public double longitude;
        public double altitude;
        public float accuracy;
        public float altitudeAccuracy;
        public float heading;
        public float speed;
        /**
         * Fix time in milliseconds since the epoch, as Location.getTime gives it.
         */
        public long time;

        CoordinateData(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            accuracy = location.getAccuracy();
            // Vertical accuracy exists only from API 26; on older devices altitudeAccuracy stays
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                altitudeAccuracy = location.getVerticalAccuracyMeters();
            }
            heading = location.getBearing();
            speed = location.getSpeed();
            time = location.getTime();
        }
    }

    private final GeoLocationListener listener;
    private final LocationManager locationManager;
    /**
     * Timeouts run on the main looper, the same looper that delivers location updates, so a fix
     * and its timeout never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Watches by watch id, and single requests still waiting for a fix
    private final Map<String, Watch> watches = new HashMap<>();
    /**
     * Kept so onBackPressed can stop requests still waiting; each Request removes itself in stop.
     */
    private final ArrayList<Request> requests = new ArrayList<>();

    public GeoLocationManager(Context context, GeoLocationListener listener) {
        this.listener = listener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getCurrentPosition(String callbackId, long frequency, long timeout, long maximumAge, boolean enableHighAccuracy) {
        final String provider = getProvider(callbackId, enableHighAccuracy);
        if (provider == null) {
            return;
        }

        // A fresh cached fix answers at once without starting the provider. With maximumAge 60000,
        // a fix taken 30 s ago is used, but one taken 90 s ago is not.
        final Location last = getRecentLocation(provider, maximumAge);
        if (last != null) {
            listener.onCurrentPosition(callbackId, new CoordinateData(last));
            return;
        }

        final Request request = new Request(callbackId);
        requests.add(request);
        // The Request is both the listener and the timeout runnable; whichever runs first calls
        // stop, which cancels the other.
        locationManager.requestSingleUpdate(provider, request, Looper.getMainLooper());
        handler.postDelayed(request, timeout);
    }

    public void watchPosition(String callbackId, String watchId, long frequency, long timeout, long maximumAge, boolean enableHighAccuracy) {
        final String provider = getProvider(callbackId, enableHighAccuracy);
        if (provider == null) {
            return;
        }

        // Reusing a watch id replaces the old watch, first removing its updates and its pending
        // timeout.
        clearWatch(watchId);
        final Watch watch = new Watch(callbackId, watchId);
        watches.put(watchId, watch);
        // A minimum distance of 0 means updates are limited only by the frequency in milliseconds.
        locationManager.requestLocationUpdates(provider, frequency, 0, watch, Looper.getMainLooper());
        final Location last = getRecentLocation(provider, maximumAge);
        if (last != null) {
            // A fresh cached fix goes through the same path as a live one, so no timeout is
            // posted.
            watch.onLocationChanged(last);
        } else {
            // Only the first fix is timed: onLocationChanged removes this runnable, and after that
            // the watch cannot time out.
            handler.postDelayed(watch, timeout);
        }
    }

    public void clearWatch(String watchId) {
        final Watch watch = watches.remove(watchId);
        if (watch != null) {
            handler.removeCallbacks(watch);
            locationManager.removeUpdates(watch);
        }
    }

    public void onBackPressed() {
        // Iterates over a copy of the keys because clearWatch removes entries from watches during
        // the loop.
        for (String watchId : new ArrayList<>(watches.keySet())) {
            clearWatch(watchId);
        }
        // Iterates over a copy because stop removes each request from the list being walked.
        for (Request request : new ArrayList<>(requests)) {
            request.stop();
        }
    }

    public void onConfigChanged() {
        // Nothing about a fix depends on the configuration.
    }

    /**
     * GPS for high accuracy, else the network provider, else the other one if it is enabled.
     * Reports POSITION_UNAVAILABLE and returns null when neither is.
     */
    private String getProvider(String callbackId, boolean enableHighAccuracy) {
        final String preferred = enableHighAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        final String other = enableHighAccuracy ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (locationManager.isProviderEnabled(preferred)) {
            return preferred;
        }
        if (locationManager.isProviderEnabled(other)) {
            return other;
        }

        listener.onError(callbackId, "POSITION_UNAVAILABLE", "No location provider is enabled.");
        return null;
    }

    /**
     * The provider's last known fix when it is no older than maximumAge, else null.
     */
    private Location getRecentLocation(String provider, long maximumAge) {
        final Location last = locationManager.getLastKnownLocation(provider);
        // The age is wall-clock now minus the fix time. For example, maximumAge 0 accepts a fix
        // only if its time equals the current millisecond.
        return last != null && System.currentTimeMillis() - last.getTime() <= maximumAge ? last : null;
    }

    private void reportTimeout(String callbackId) {
        listener.onError(callbackId, "TIMEOUT", "No position within the timeout.");
    }

    // The other LocationListener methods have no default before API 30.
    private abstract static class BaseListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * A watchPosition call's updates; run by the handler when no fix came within the timeout.
     */
    private class Watch extends BaseListener implements Runnable {
        private final String callbackId;
        private final String watchId;

        Watch(String callbackId, String watchId) {
            this.callbackId = callbackId;
            this.watchId = watchId;
        }

        @Override
        public void onLocationChanged(Location location) {
            // The first fix cancels the pending timeout; later removals have no effect.
            handler.removeCallbacks(this);
            listener.onPositionChanged(watchId, new CoordinateData(location));
        }

        @Override
        public void run() {
            // Reports the error but keeps the watch registered, so fixes that arrive later still
            // reach onPositionChanged.
            reportTimeout(callbackId);
        }
    }

    /**
     * One fix for a getCurrentPosition call; run by the handler when the timeout passes first.
     */
    private class Request extends BaseListener implements Runnable {
        private final String callbackId;

        Request(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Stops first, so the timeout cannot fire as well and the list entry is gone before
            // the listener runs.
            stop();
            listener.onCurrentPosition(callbackId, new CoordinateData(location));
        }

        @Override
        public void run() {
            // Unregisters the single update, so a fix arriving after the timeout is not reported
            // too.
            stop();
            reportTimeout(callbackId);
        }

        /**
         * Can run more than once: a second removal of the callbacks, updates and list entry
         * changes nothing.
         */
        void stop() {
            handler.removeCallbacks(this);
            locationManager.removeUpdates(this);
            requests.remove(this);
        }
    }
}
