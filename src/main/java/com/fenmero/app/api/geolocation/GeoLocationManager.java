package com.fenmero.app.api.geolocation;

import android.content.Context;
import android.location.Location;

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
        public long time;
    }

    private final Context context;
    private final GeoLocationListener listener;

    public GeoLocationManager(Context context, GeoLocationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void getCurrentPosition(String callbackId, long frequency, long timeout, long maximumAge, boolean enableHighAccuracy) {
    }

    public void watchPosition(String callbackId, String watchId, long frequency, long timeout, long maximumAge, boolean enableHighAccuracy) {
    }

    public void clearWatch(String watchId) {
    }

    public void onBackPressed() {
    }

    public void onConfigChanged() {
    }
}
