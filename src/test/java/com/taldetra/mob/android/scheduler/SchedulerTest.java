/*
 * Robolectric tests of the scheduling cycle end to end. schedule sets the alarms. A fired alarm
 * makes SchedulerReceiver take the static wake lock and start ScheduledService, which posts the
 * notification and clears the stored task. A click then opens the task's activity. fire and show
 * drive the shadow AlarmManager and main looper the way the system would, and alarmTimes reads
 * back the trigger times that were set.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf(alarmManager);
	/**
	 * The singleton holds no state of its own; the tasks live in SharedPreferences.
	 */
	private final SchedulerManager scheduler = SchedulerManager.getInstance();
	/**
	 * The activity a click on t1's notification is expected to open.
	 */
	private final Intent open = new Intent().setComponent(new ComponentName(context, "com.example.MainActivity"));

	@After
	public void releaseLock() {
		// the lock is static: a test that leaves it held would hold it for the next
		while (WakefulIntentService.lockStatic != null && WakefulIntentService.lockStatic.isHeld()) {
			// The lock is reference-counted, so it is released as many times as it was acquired.
			WakefulIntentService.lockStatic.release();
		}
	}

	@Test
	public void scheduledTasksGetAlarmsThatStartTheService() {
		scheduler.schedule(context, "t1", 5000, "Title 1", "Text 1", open);
		scheduler.schedule(context, "t2", 9000, "Title 2", "Text 2", null);

		assertEquals(List.of(5000L, 9000L), alarmTimes());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
		Intent started = fire("t2");
		assertEquals("t2", started.getStringExtra("task.id"));
		assertEquals("Text 2", started.getStringExtra("task.text"));
		// t2 was scheduled without an intent, so setAlarm adds no task.intent extra.
		assertNull(started.getStringExtra("task.intent"));
		// The started intent is the alarm's, not a click's, which would carry message.task.id
		// instead.
		assertNull(started.getStringExtra("message.task.id"));
		assertEquals(ScheduledService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bootSetsTheStoredAlarmsAgain() {
		scheduler.schedule(context, "t1", 5000, "Title 1", "Text 1", open);
		scheduler.schedule(context, "t2", 9000, "Title 2", "Text 2", null);
		scheduler.schedule(context, "t3", 7000, "Title 3", "Text 3", null);
		// remove leaves t3's alarm set. Cancelling every alarm next mimics a reboot, so after boot
		// only the stored t1 and t2 should come back.
		scheduler.remove(context, "t3");
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}

		// On boot the receiver is expected to call restartAll and to save the time reference.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(5000L, 9000L), alarmTimes());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("BootReceiverSchedulerManager.currentTimeMillis"));
	}

	@Test
	public void firedTaskShowsItsNotificationWhoseClickOpensTheActivity() throws Exception {
		scheduler.schedule(context, "t1", 5000, "Title 1", "Text 1", open);
		scheduler.schedule(context, "t2", 9000, "Title 2", "Text 2", null);

		Notification notification = show("t1");
		assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text 1", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// The click broadcast should make SchedulerReceiver start t1's activity with
		// FLAG_ACTIVITY_NEW_TASK. It should also record the session through AnalyticsManager,
		// which writes sessionts.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent activity = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.MainActivity", activity.getComponent().getClassName());
		assertTrue((activity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("taldetra.analytics.sessionts"));

		// t2's notification carries the fallback intent, so its click should start no activity.
		show("t2").contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private List<Long> alarmTimes() {
		List<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			times.add(alarm.triggerAtTime);
		}
		return times;
	}

	/** Fires the task's alarm as AlarmManager does; returns the service the receiver starts. */
	private Intent fire(String taskId) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// All alarms target the same receiver, so they are told apart by the task.id extra of
			// each saved intent.
			if (taskId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("task.id"))) {
				alarms.fireAlarm(alarm);
			}
		}
		// Idling the main looper delivers the fired broadcast to the receiver, which starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Fires the task and runs the service, then returns its notification. */
	private Notification show(String taskId) {
		Intent started = fire(taskId);
		// The receiver must take the lock before starting the service. handleIntent runs
		// onHandleIntent directly, which must release it.
		assertTrue(WakefulIntentService.lockStatic.isHeld());
		Robolectric.buildIntentService(ScheduledService.class, started).create().handleIntent();
		assertFalse(WakefulIntentService.lockStatic.isHeld());
		assertFalse(context.getSharedPreferences("taldetra-scheduler.tasks", Context.MODE_PRIVATE).contains(taskId));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// ScheduledService posts under the task id's hashCode, so that is where to look.
		return shadowOf(notificationManager).getNotification(taskId.hashCode());
	}
}
