/*
 * Two static entry points share the default SharedPreferences. saveTimeInfoInPreferences records a
 * wall-clock and elapsed-time pair that a later clock change can be measured against.
 * onNotificationClicked stamps the install and session times and makes sure that pair exists. It
 * then reports the click over HTTP on a new thread.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;

/**
 * Keeps the boot time reference that SchedulerReceiver uses on a clock change,
 * and reports notification clicks to the analytics server.
 */
public class AnalyticsManager {

	private static final String ANALYTICS_URL = "Scheduler.Analytics.url";

	/**
	 * Stores the wall clock and the elapsed time since boot, read together.
	 * Without overwrite, a time already stored is kept.
	 */
	public static void saveTimeInfoInPreferences(Context context, boolean overwrite) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!overwrite && prefs.contains("BootReceiverSchedulerManager.currentTimeMillis")) {
			return;
		}
		prefs.edit()
				.putLong("BootReceiverSchedulerManager.currentTimeMillis", System.currentTimeMillis())
				.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime())
				.commit();
	}

	/**
	 * A click opens the app: records the session, then posts the click off the main thread.
	 */
	public static void onNotificationClicked(Context context, final String taskId) {
		final Context appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editPrefs = prefs.edit();
		long installTime = prefs.getLong("taldetra.analytics.installts", 0);
		// A value of 0 means no install time yet, so it is set on the first click only and kept
		// after that; the session time is rewritten on every click.
		if (installTime == 0) {
			installTime = now;
			editPrefs.putLong("taldetra.analytics.installts", installTime);
		}
		editPrefs.putLong("taldetra.analytics.sessionts", now);
		editPrefs.commit();
		// false keeps a reference pair already stored, so a click never moves it.
		saveTimeInfoInPreferences(appContext, false);

		final String installts = String.valueOf(installTime);
		final String sessionts = String.valueOf(now);
		// ANDROID_ID is sent as userId.
		final String userId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String url = MetaDataUtils.getString(appContext, ANALYTICS_URL, null);
		// Network I/O cannot run on the main thread, where broadcasts are delivered, so the
		// request gets its own thread; nothing waits for it or reads its response.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils.http(appContext, appContext.getPackageName(), userId, true, true, url,
						"event", "click", "taskId", taskId, "installts", installts, "sessionts", sessionts);
			}
		}, "taldetra-analytics").start();
	}
}
