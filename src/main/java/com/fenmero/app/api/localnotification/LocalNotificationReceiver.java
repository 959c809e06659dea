/*
 * Handles alarms set by LocalNotificationUtil and the boot broadcast. On boot it re-arms each
 * stored alert still in the future, since alarms do not survive a reboot. On an alarm it shows the
 * notification and then rebuilds the stored list, rescheduling repeating alerts and dropping spent
 * ones.
 */
package com.fenmero.app.api.localnotification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.notification.BaseAppNotification;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = "Fenmero_" + LocalNotificationReceiver.class.getSimpleName();

	private void rescheduleAll(Context context) {
		JSONArray alerts = LocalNotificationUtil.loadNotifications(context);

		// fireDate is stored in seconds. Multiplying by 1000l makes it a long in milliseconds
		// before it is compared with the clock, so large values don't overflow int.
		for (int i = 0, len = alerts.length(); i < len; ++i ) {
			JSONObject val = alerts.optJSONObject(i);

			int alertId = val.optInt("alertId", 0);
			String alertBody = val.optString("alertBody", "");
			String uri  = val.optString("uri", "");

			int fireDate = val.optInt("fireDate", 0);

			LocalNotificationUtil.cancelAlert(context, alertId);

			// reschedule only future items
			if (fireDate * 1000l > new Date().getTime())
				LocalNotificationUtil.scheduleAlert(context, alertId, alertBody, uri, fireDate * 1000l);
		}
	}

	private void showNotification(Context context, int alertId, String alertBody, String uri) {
		try {
			// The launch activity is reached with CLEAR_TOP and extras naming the source, url and
			// alertId. If the package has no launch intent or anything else throws, no
			// notification is shown.
			final Intent targetIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			Intent intent = new Intent();
			intent.setComponent(targetIntent.getComponent());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start_param", "FromNotification");
			intent.putExtra("url", uri);
			intent.putExtra("alertId", alertId);
			// Using alertId as the request code keeps one PendingIntent per alert, and
			// FLAG_UPDATE_CURRENT replaces its extras when the same alert fires again.
			PendingIntent pintent = PendingIntent.getActivity(context, alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			final String appName = context.getApplicationInfo()
					.loadLabel(context.getPackageManager())
					.toString();
			int now = (int) (new Date().getTime() / 1000);
			BaseAppNotification notification = BaseAppNotification.getInstance();
			notification.showNotification(context, pintent, appName, alertBody, new Date().getTime(), now);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Rewrites the stored list. A repeating entry is re-armed and kept, another alert still in the
	 * future is kept, and the alert that just fired or any other past one-shot entry is dropped.
	 * The stored fireDate stays unchanged, because computeNextFireTime uses only its offset within
	 * the period, or its day and time for month.
	 */
	private void rescheduleRepeating(Context context, int alertId, String alertBody, String uri) {
		JSONArray newAlerts = new JSONArray();

		JSONArray alerts = LocalNotificationUtil.loadNotifications(context);

		for (int i=0, len = alerts.length(); i < len; ++i ) {
			JSONObject val = alerts.optJSONObject(i);

			int nid = val.optInt("alertId", 0);

			int fireDate = val.optInt("fireDate", 0);

			String repeatInterval = val.optString("repeatInterval", null);

			boolean nextSchedule = false;

			if (repeatInterval != null && !repeatInterval.isEmpty()) {

				long nextFireTime = 0;

				if ((nextFireTime = LocalNotificationUtil.computeNextFireTime(repeatInterval, fireDate)) > 0) {
					nextFireTime *= 1000;

					LocalNotificationUtil.scheduleAlert(context, nid, val.optString("alertBody", ""), val.optString("uri", ""), nextFireTime);

					nextSchedule = true;
				}

			}

			int now = (int) (new Date().getTime() / 1000);

			if ((alertId != nid && fireDate > now) || nextSchedule)
				newAlerts.put(val);
		}

		LocalNotificationUtil.saveNotifications(context, newAlerts);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Boot broadcasts carry no alarm extras, so they are told apart by action; every other
		// intent is treated as a fired alarm.
		if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			rescheduleAll(context);
		} else {
			final int alertId = intent.getIntExtra("alertId", 0);
			String alertBody = intent.getStringExtra("alertBody");
			String uri = intent.getStringExtra("uri");

			showNotification(context, alertId, alertBody, uri);

			rescheduleRepeating(context, alertId, alertBody, uri);
		}

	}
}
