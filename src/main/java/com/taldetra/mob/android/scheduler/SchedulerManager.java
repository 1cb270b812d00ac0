/*
 * Stores each task as a JSON string in a private SharedPreferences file keyed by task id, then
 * sets an RTC_WAKEUP alarm whose broadcast carries the task's fields as extras. schedule writes
 * the store before setting the alarm, and restartAll rebuilds every alarm from the store.
 * ScheduledService calls remove once the alarm fires, which ends the cycle. Every path goes
 * through setAlarm, so the extras it writes are the ones the receiver and ScheduledService read.
 */
package com.taldetra.mob.android.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the notifications: each task is stored, so that its alarm is set
 * again after a reboot, until it fires.
 */
public class SchedulerManager {

	private static final String TASKS = "taldetra-scheduler.tasks";
	private static SchedulerManager instance;

	/**
	 * Creates one shared instance on first use; synchronized so that two threads cannot create
	 * two.
	 */
	public static synchronized SchedulerManager getInstance() {
		if (instance == null) {
			instance = new SchedulerManager();
		}
		return instance;
	}

	/**
	 * Shows a notification with title and text at time (ms); a click on it opens
	 * intent, if any. The same taskId again replaces the task.
	 */
	public void schedule(Context context, String taskId, long time, String title, String text, Intent intent) {
		JSONObject task = new JSONObject();
		try {
			task.put("time", time);
			// JSONObject.put with a null value drops the key, so a null title or text is not
			// stored and comes back as null through optString's fallback in setAlarm.
			task.put("title", title);
			task.put("text", text);
			if (intent != null) {
				task.put("intent", intent.toUri(0));
			}
		} catch (JSONException e) {
			Log.e("taldetra-scheduler", "Cannot store task " + taskId, e);
			return;
		}
		// commit writes synchronously, so the entry is stored before the alarm can fire and remove
		// it.
		getTasks(context).edit().putString(taskId, task.toString()).commit();
		setAlarm(context, taskId, task);
	}

	/**
	 * Sets the alarm again for every stored task, as a reboot clears them.
	 */
	public void restartAll(Context context) {
		for (Map.Entry<String, ?> entry : getTasks(context).getAll().entrySet()) {
			try {
				// The cast holds because schedule stores every task with putString.
				setAlarm(context, entry.getKey(), new JSONObject((String) entry.getValue()));
			} catch (JSONException e) {
				Log.e("taldetra-scheduler", "Cannot restart task " + entry.getKey(), e);
			}
		}
	}

	/**
	 * Takes a task out of the store, so that it is not set again at the next boot.
	 */
	public void remove(Context context, String taskId) {
		// Only the stored entry goes; an alarm already set is left as it is.
		getTasks(context).edit().remove(taskId).commit();
	}

	private SharedPreferences getTasks(Context context) {
		return context.getSharedPreferences(TASKS, Context.MODE_PRIVATE);
	}

	private void setAlarm(Context context, String taskId, JSONObject task) {
		Intent fire = new Intent(context, SchedulerReceiver.class);
		fire.putExtra("task.id", taskId);
		fire.putExtra("task.title", task.optString("title", null));
		fire.putExtra("task.text", task.optString("text", null));
		if (task.has("intent")) {
			fire.putExtra("task.intent", task.optString("intent"));
		}
		// The request code is the id's hashCode, and the intent differs only in extras, so
		// scheduling the same id again yields the same PendingIntent. FLAG_UPDATE_CURRENT puts the
		// new extras in it, and set replaces the earlier alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, taskId.hashCode(), fire,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long time = task.optLong("time");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
		Log.i("taldetra-scheduler", "Task " + taskId + " set at " + time);
	}
}
