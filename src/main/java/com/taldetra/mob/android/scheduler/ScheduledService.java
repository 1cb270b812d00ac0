/*
 * Runs on the service's worker thread once a task's alarm fires. It drops the task from the store
 * and turns the stored URI back into the intent to open. It wraps that intent in a broadcast to
 * SchedulerReceiver and posts a notification that sends the broadcast when clicked. The task id
 * keys every step: it names the stored entry, and its hashCode is both the PendingIntent request
 * code and the notification id.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * Shows the notification of a task whose alarm has fired; a click on it goes
 * back to SchedulerReceiver.
 */
public class ScheduledService extends WakefulIntentService {

	private static final String CHANNEL_ID = "taldetra-scheduler";

	public ScheduledService() {
		super("ScheduledService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		String taskId = intent.getStringExtra("task.id");
		// Removing the task first means a fired task is not set again at the next boot, whatever
		// happens below. taskId must not be null, as hashCode is called on it further down.
		SchedulerManager.getInstance().remove(this, taskId);

		// This intent is used when the task had no intent or its URI cannot be parsed; the tests
		// expect a click on such a notification to open no activity.
		Intent realIntent = new Intent("taldetra-scheduler.nothing");
		String uri = intent.getStringExtra("task.intent");
		if (uri != null) {
			try {
				realIntent = Intent.parseUri(uri, 0);
			} catch (URISyntaxException e) {
				Log.e("taldetra-scheduler", "Bad intent for task " + taskId, e);
			}
		}
		Intent click = new Intent(this, SchedulerReceiver.class);
		// an action of its own, so that this PendingIntent is not the alarm's
		click.setAction("taldetra-scheduler.click");
		click.putExtra("message.task.id", taskId);
		click.putExtra("message.intent", realIntent);
		// The same hashCode is the notification id at notify, so posting the same task again
		// replaces its notification instead of adding a second one.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, taskId.hashCode(), click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Scheduler",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(intent.getStringExtra("task.title"))
				.setContentText(intent.getStringExtra("task.text"))
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setContentIntent(contentIntent);
		notificationManager.notify(taskId.hashCode(), builder.getNotification());
	}
}
