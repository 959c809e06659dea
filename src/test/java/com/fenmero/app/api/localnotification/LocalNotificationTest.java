/*
 * Tests storage and scheduling in LocalNotificationUtil, the boot broadcast and
 * LocalNotificationReceiver against Robolectric's shadow alarm and notification managers. Alerts
 * are saved as a JSON array whose fire dates are in seconds, while alarm trigger times are in
 * milliseconds. A notification tap is checked by starting the app with the notification's content
 * intent and reading the page URL.
 */
package com.fenmero.app.api.localnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.util.Calendar;
import jp.oblenex.gomanetsu.AppHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Seconds, the unit of fireDate; alarm trigger times are this value times 1000.
     */
    long now = System.currentTimeMillis() / 1000;

    JSONObject alert(int id, long fireDate, String repeat) throws Exception {
        return new JSONObject().put("alertId", id).put("alertBody", "b" + id).put("uri", "p" + id + ".html")
                .put("fireDate", fireDate).put("repeatInterval", repeat);
    }

    /**
     * The alarm's saved intent carries the alert's extras, such as alertBody.
     */
    Intent alarmIntent(ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent();
    }

    @Test
    public void bootSchedulesFutureAlertsOnly() throws Exception {
        // Alert 1 fired a minute ago and alert 2 fires in a minute; after boot only alert 2 is
        // expected to be scheduled, at (now + 60) * 1000 ms.
        LocalNotificationUtil.saveNotifications(app, new JSONArray().put(alert(1, now - 60, "")).put(alert(2, now + 60, "")));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, am.getScheduledAlarms().size());
        ScheduledAlarm a = am.getNextScheduledAlarm();
        assertEquals((now + 60) * 1000, a.triggerAtTime);
        assertEquals("b2", alarmIntent(a).getStringExtra("alertBody"));
    }

    @Test
    public void alarmShowsAlertAndTapOpensItsUrl() throws Exception {
        // Putting a null uri removes that key from alert 1, which repeats daily; alert 2 fires
        // once and alert 3 lies in the future.
        LocalNotificationUtil.saveNotifications(app, new JSONArray()
                .put(alert(1, now - 10, "day").put("uri", null)).put(alert(2, now - 10, "")).put(alert(3, now + 60, "")));
        // scheduled again with a new body and url before it fires
        LocalNotificationUtil.scheduleAlert(app, 2, "old", "old.html", (now - 10) * 1000);
        LocalNotificationUtil.scheduleAlert(app, 2, "b2", "p2.html", (now - 10) * 1000);
        // Firing alert 2 is expected to post its notification, drop it from storage while keeping
        // 1 and 3 in order, and schedule alert 1's next daily alarm.
        new LocalNotificationReceiver().onReceive(app, alarmIntent(am.getNextScheduledAlarm()));

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("b2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONArray kept = LocalNotificationUtil.loadNotifications(app);
        assertEquals(2, kept.length());
        assertEquals(1, kept.getJSONObject(0).getInt("alertId"));
        assertEquals(3, kept.getJSONObject(1).getInt("alertId"));
        ScheduledAlarm next = am.getNextScheduledAlarm();
        assertEquals(LocalNotificationUtil.computeNextFireTime("day", now - 10) * 1000, next.triggerAtTime);
        assertEquals("b1", alarmIntent(next).getStringExtra("alertBody"));
        // No other alarm remains, so the second scheduleAlert for id 2 replaced the first rather
        // than adding another.
        assertNull(am.peekNextScheduledAlarm());

        AppHost host = AppHost.start(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(host.webView.getUrl(), host.webView.getUrl().endsWith("/contents/1/p2.html"));

        // The repeating alert was stored without a uri: its tap shows the start page.
        new LocalNotificationReceiver().onReceive(app, alarmIntent(next));
        Notification repeated = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(r -> "b1".equals(r.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
        host = AppHost.start(shadowOf(repeated.contentIntent).getSavedIntent());
        assertTrue(host.webView.getUrl(), host.webView.getUrl().endsWith("/contents/1/index.html"));
    }

    @Test
    public void computeNextFireTime() {
        String[] names = {"minute", "hour", "day", "week"};
        long[] periods = {60, 3600, 86400, 604800};
        for (int i = 0; i < 4; i++) {
            // E.g. minute with fire date now - 190: adding 60 s gives now - 130, now - 70, now -
            // 10, then now + 50, the first time after now, which equals now + 60 - 10.
            assertEquals(now + periods[i] - 10, LocalNotificationUtil.computeNextFireTime(names[i], now - 3 * periods[i] - 10));
        }
        Calendar c = Calendar.getInstance();
        // Day 15 exists in every month, so adding months never shifts the day.
        c.set(Calendar.DATE, 15);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.MONTH, -2);
        long fireDate = c.getTimeInMillis() / 1000;
        while (c.getTimeInMillis() / 1000 <= now) {
            c.add(Calendar.MONTH, 1);
        }
        assertEquals(c.getTimeInMillis() / 1000, LocalNotificationUtil.computeNextFireTime("month", fireDate));
        // The year interval is expected to give 0.
        assertEquals(0, LocalNotificationUtil.computeNextFireTime("year", now));
    }
}
