/*
 * Receives a broadcast alarm and posts a notification that opens the camera for the project
 * carried in the intent, and lets callers set, check and cancel a once-a-day alarm that delivers
 * that broadcast. The daily alarm's intent comes from getAlarmIntent, and every alarm uses request
 * code 0, so at most one daily alarm exists at a time. The one-time timer's intent has no
 * category, so hasAlarm and cancelAlarm do not match it.
 */
package net.soldavia.selfielapse;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import net.soldavia.selfielapse.db.Project;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	public static final String ONE_TIME = "onetime";
	public static final String EXTRA_PROJECT = "project";
	public static final String IDENTIFIER = "net.soldavia.selfielapse";

	@Override
	public void onReceive(Context context, Intent intent) {

		// A partial wake lock keeps the CPU running while the notification is built, and it is
		// released at the end.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
		lock.acquire();

		Project project = null;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without extras or a project, nothing is posted and only the lock is taken and
			// released.
			project = (Project) extras.get(EXTRA_PROJECT);
		}

		if (project != null) {
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.not_camera).setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.shoot_photo) + project.getName());
			Intent contentIntent = new Intent(context, CameraActivity_.class);
			contentIntent.putExtra("projectId", project.getId());
			// These flags bring an existing camera activity to the front instead of stacking a new
			// one.
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent, so tapping
			// opens the latest project.
			PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setContentIntent(contentPendingIntent);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notification.setAutoCancel(true);

			// The fixed id makes each new notification replace the previous one.
			notificationManager.notify(NOTIFICATION_ID, notification.build());
		}
		lock.release();

	}

	public static final int NOTIFICATION_ID = 1;

	public void setAlarm(Context context, int hour, int minute, Project project) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = getAlarmIntent(context);
		intent.putExtra(ONE_TIME, Boolean.FALSE);
		intent.putExtra(EXTRA_PROJECT, project);
		// FLAG_CANCEL_CURRENT discards the earlier pending intent, so a new project or time
		// replaces the old alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Seconds are left as they are; a time already past today fires at once, then once a
		// day.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	public boolean hasAlarm(Context context) {
		Intent intent = getAlarmIntent(context);
		// FLAG_NO_CREATE returns null instead of creating a pending intent when no alarm intent is
		// registered.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		return sender != null;
	}

	protected Intent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.addCategory(IDENTIFIER);
		return intent;
	}

	public void cancelAlarm(Project project, Context context) {
		Intent intent = getAlarmIntent(context);
		// The alarm is matched through getAlarmIntent's component and category alone, so whichever
		// project it carried is cancelled.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (sender != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			sender.cancel();
		}
	}

	public void setOnetimeTimer(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(ONE_TIME, Boolean.TRUE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
	}
}
