/*
 * Drives the GeoLocation API through AppHost.invoke, as the page's script would, and feeds fixes
 * and last known locations into Robolectric's shadow location manager. Answers are read back by
 * message type and caller id through find and await. A test that only needs to know whether
 * anything new arrived reads the last evaluated script instead. Timeouts are tested by idling the
 * main looper for exact durations, so a test can stop one millisecond short of a deadline and then
 * cross it.
 */
package com.fenmero.app.api.geolocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import jp.oblenex.gomanetsu.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {
    /**
     * JUnit makes a new instance per test, so each test starts its own app; the instance block
     * runs after both fields, so permissions are granted on a started activity.
     */
    final AppHost host = AppHost.start(null);
    final ShadowLocationManager lm = shadowOf(host.activity.getSystemService(LocationManager.class));

    { host.grantAllPermissions(); }

    /**
     * Time is in milliseconds and elapsedRealtimeNanos is derived from it, e.g. time 5 gives
     * 5000000 ns; the bearing of 90 comes back to the page as heading.
     */
    static Location fix(String provider, double lat, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(139.7);
        l.setBearing(90);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000);
        return l;
    }

    /**
     * Idles first so posted deliveries reach the web view; two equal results in a row mean nothing
     * new arrived.
     */
    String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void currentPosition() throws Exception {
        // Only the network provider is enabled and no high accuracy is asked, so the gps fix is
        // expected to bring no answer and the network fix to answer.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.invoke("GeoLocation", "a", "getCurrentPosition", "{}");
        lm.simulateLocation(fix("gps", 1, 5));
        assertNull(host.find("partialResponse", "a"));
        lm.simulateLocation(fix("network", 35.6, 5));
        JSONObject p = host.await("partialResponse", "a").getJSONObject("param");
        assertEquals(35.6, p.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(90, p.getJSONObject("coords").getDouble("heading"), 0);
        assertEquals(5, p.getLong("timestamp"));

        long now = System.currentTimeMillis();
        // This fix is 1000 ms old: request b, allowing 2000 ms, is answered from it, while request
        // c, allowing 500 ms, waits for a fix that never comes.
        lm.setLastKnownLocation("gps", fix("gps", 40, now - 1000));
        host.invoke("GeoLocation", "b", "getCurrentPosition", "{\"enableHighAccuracy\":true,\"maximumAge\":2000}");
        assertEquals(40, host.await("partialResponse", "b").getJSONObject("param").getJSONObject("coords").getDouble("latitude"), 0);
        host.invoke("GeoLocation", "c", "getCurrentPosition", "{\"enableHighAccuracy\":true,\"maximumAge\":500,\"timeout\":3000}");
        // One millisecond short of the 3000 ms timeout; the next millisecond brings TIMEOUT and no
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(host.find("response", "c"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("TIMEOUT", host.await("response", "c").getJSONObject("param").getString("code"));
        assertNull(host.find("partialResponse", "c"));
    }

    @Test
    public void watchPosition() throws Exception {
        // Both calls use watchId w and the later frequency of 1000 ms is expected to rule: after
        // the fix at 1000, the one at 1500 brings no new script and the one at 2000 does.
        host.invoke("GeoLocation", "a", "watchPosition", "{\"watchId\":\"w\",\"frequency\":1,\"enableHighAccuracy\":true}");
        host.invoke("GeoLocation", "b", "watchPosition", "{\"watchId\":\"w\",\"frequency\":1000}");
        lm.simulateLocation(fix("gps", 1, 1000));
        assertEquals("w", host.await("event", "onWatchPosition").getJSONObject("param").getString("id"));
        String first = last();
        lm.simulateLocation(fix("gps", 9, 1500));
        assertEquals(first, last());
        lm.simulateLocation(fix("gps", 2, 2000));
        String second = last();
        assertTrue(second, second.contains("\"latitude\":2"));
        host.invoke("GeoLocation", "c", "clearWatch", "{\"watchId\":\"w\"}");
        lm.simulateLocation(fix("gps", 3, 3000));
        assertEquals(second, last());

        // After back is pressed, neither watch v nor the pending request e may deliver anything,
        // even after two minutes of looper time.
        host.invoke("GeoLocation", "d", "watchPosition", "{\"watchId\":\"v\"}");
        host.invoke("GeoLocation", "e", "getCurrentPosition", "{}");
        host.activity.onBackPressed();
        lm.simulateLocation(fix("gps", 4, 4000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(second, last());
    }

    @Test
    public void watchMaximumAgeAndTimeout() throws Exception {
        lm.setLastKnownLocation("gps", fix("gps", 40, System.currentTimeMillis() - 1000));
        // The 1000 ms old last known fix suits w's maximumAge of 10000 and reaches it at once; v
        // allows only 500 ms and so times out after 1000 ms, while w and u are cleared before
        // their timeouts and never get a response.
        host.invoke("GeoLocation", "a", "watchPosition", "{\"watchId\":\"w\",\"enableHighAccuracy\":true,\"maximumAge\":10000,\"timeout\":1000}");
        JSONObject first = host.await("event", "onWatchPosition").getJSONObject("param");
        assertEquals("w", first.getString("id"));
        assertEquals(40, first.getJSONObject("coords").getDouble("latitude"), 0);
        host.invoke("GeoLocation", "b", "watchPosition", "{\"watchId\":\"v\",\"enableHighAccuracy\":true,\"maximumAge\":500,\"timeout\":1000}");
        host.invoke("GeoLocation", "c", "watchPosition", "{\"watchId\":\"u\",\"timeout\":1000}");
        host.invoke("GeoLocation", "x", "clearWatch", "{\"watchId\":\"w\"}");
        host.invoke("GeoLocation", "y", "clearWatch", "{\"watchId\":\"u\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(host.find("response", "b"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        JSONObject error = host.await("response", "b").getJSONObject("param");
        assertEquals("TIMEOUT", error.getString("code"));
        assertEquals("No position within the timeout.", error.getString("message"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(host.find("response", "a"));
        assertNull(host.find("response", "c"));

        // The timed out watch goes on.
        lm.simulateLocation(fix("gps", 5, 5000));
        String fix = last();
        assertTrue(fix, fix.contains("\"id\":\"v\"") && fix.contains("\"latitude\":5"));
    }

    @Test
    public void noProvider() throws Exception {
        // With location off, both a single request and a watch fail with POSITION_UNAVAILABLE.
        lm.setLocationEnabled(false);
        host.invoke("GeoLocation", "a", "getCurrentPosition", "{}");
        host.invoke("GeoLocation", "b", "watchPosition", "{\"watchId\":\"w\"}");
        for (String id : new String[]{"a", "b"}) {
            assertEquals("POSITION_UNAVAILABLE", host.await("response", id).getJSONObject("param").getString("code"));
        }
    }
}
