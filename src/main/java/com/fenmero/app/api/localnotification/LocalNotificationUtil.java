/*
 * Schedules, cancels and persists local notification alarms. Each alert is an AlarmManager wake-up
 * alarm whose PendingIntent targets LocalNotificationReceiver and is keyed by alertId, so
 * scheduling and cancelling the same id address the same alarm. The alert list is kept as a JSON
 * array string in private shared preferences; loadNotifications reads it and saveNotifications
 * replaces it wholesale. computeNextFireTime turns a stored fire time and a repeat interval into
 * the next future occurrence.
 */
package com.fenmero.app.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class LocalNotificationUtil {

    private static final String TAG = "Fenmero_" + LocalNotificationUtil.class.getSimpleName();

    /**
     * Takes fireDate in epoch seconds and returns the next slot after now in seconds, or 0 for an
     * unrecognized interval, which callers treat as no repeat. Fixed intervals keep fireDate's
     * offset within the period. For minute with fireDate 1000, the offset is 40; at now 1234 the
     * origin is 1200, giving 1240. At now 1250, 1240 is already past, so 1300 is returned.
     */
    public static long computeNextFireTime(String repeatInterval, long fireDate) {

        long val = 0;

        switch (repeatInterval) {

            case "minute": {
                val = fireDate % 60;
                long now = System.currentTimeMillis() / 1000;
                long origin = now - now % 60;
                val += origin;
                if (val > now)
                    break;

                val += 60;
                break;
            }

            case "hour": {
                val = fireDate % 3600;
                long now = System.currentTimeMillis() / 1000;
                long origin = now - now % 3600;
                val += origin;
                if (val > now)
                    break;

                val += 3600;
                break;
            }

            case "day": {
                // Days are counted from the epoch, so this keeps fireDate's UTC time of day.
                val = fireDate % 86400;
                long now = System.currentTimeMillis() / 1000;
                long origin = now - now % 86400;
                val += origin;
                if (val > now)
                    break;

                val += 86400;
                break;
            }

            case "week": {
                // Weeks are aligned to the epoch rather than to a calendar week start, so
                // fireDate's weekday and UTC time carry over.
                val = fireDate % 604800;
                long now = System.currentTimeMillis() / 1000;
                long origin = now - now % 604800;
                val += origin;
                if (val > now)
                    break;

                val += 604800;
                break;
            }

            case "month": {
                // Month uses the default time zone calendar and keeps fireDate's day of month and
                // local time of day, instead of adding a fixed length.
                long now = System.currentTimeMillis() / 1000;
                Calendar scheduled = Calendar.getInstance();
                scheduled.setTime(new Date(fireDate * 1000));

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());

                // A day the month lacks, such as the 31st, falls on its last day.
                int day = scheduled.get(Calendar.DATE);
                cal.set(Calendar.DATE, Math.min(day, cal.getActualMaximum(Calendar.DATE)));
                cal.set(Calendar.HOUR_OF_DAY, scheduled.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, scheduled.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, scheduled.get(Calendar.SECOND));

                val = cal.getTime().getTime() / 1000;
                if (val > now) {
                    break;
                }
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                if (month >= Calendar.DECEMBER) {
                    month = Calendar.JANUARY;
                    ++year;
                } else {
                    ++month;
                }
                // The day is set to 1 before the month changes, so a day like the 31st can't roll
                // the date into the month after. It is then clamped to the new month's length.
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.DATE, Math.min(day, cal.getActualMaximum(Calendar.DATE)));
                val = cal.getTime().getTime() / 1000;
                break;
            }
            default: break;
        }
        return val;

    }

    private static PendingIntent createPendingIntent(Context context, int alertId, String alertBody, String uri) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alertId", alertId);
        intent.putExtra("alertBody", alertBody);
        intent.putExtra("uri", uri);
        // Extras are not part of PendingIntent matching, so a PendingIntent built with null extras
        // still matches the one used to schedule the same alertId.
        return PendingIntent.getBroadcast(context, alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String getPreference(Context context, String name) {
        SharedPreferences pref = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
        return pref.getString(name, "[]");

    }

    public static JSONArray loadNotifications(Context context) {
        JSONArray results = null;
        String scheduledAlerts = getPreference(context, "local_notification");
        try {
            // A parse failure leaves results null, which becomes an empty array, so callers never
            // get null.
            if (scheduledAlerts != null && !scheduledAlerts.isEmpty())
                results = new JSONArray(scheduledAlerts);
        } catch (Exception e)
        {

        }

        if (results == null)
            results = new JSONArray();
        return results;
    }

    public static void cancelAlert(Context context, int alertId) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pintent = createPendingIntent(context, alertId, null, null);
        am.cancel(pintent);
        // Cancelling the PendingIntent as well as the alarm removes it entirely, so a later
        // createPendingIntent builds a new one.
        pintent.cancel();
    }

    public static void scheduleAlert(Context context, int alertId, String alertBody, String uri, long fireTime) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pintent = createPendingIntent(context, alertId, alertBody, uri);
        // Times are wall-clock milliseconds and wake the device. Setting an alarm for a
        // PendingIntent that already has one replaces the old alarm.
        am.set(AlarmManager.RTC_WAKEUP, fireTime, pintent);
    }

    public static void saveNotifications(Context context, JSONArray notifications) {
        String json = "[]";

        // Null and empty lists are both stored as an empty array.
        if (notifications != null && notifications.length() > 0)
            json = notifications.toString();

        putPreference(context, "local_notification", json);
    }

    private static boolean putPreference(Context context, String name, String currentJson) {
        SharedPreferences pref = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putString(name, currentJson);

        return editor.commit();
    }
}
