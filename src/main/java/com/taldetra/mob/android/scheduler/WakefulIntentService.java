/*
 * Shares one process-wide, reference-counted partial wake lock. acquireStaticLock takes it before
 * the service starts, and onHandleIntent releases it once doWakefulWork returns, so the CPU stays
 * on from the broadcast to the end of the work. Each acquire needs exactly one release.
 */
package com.taldetra.mob.android.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake from the broadcast that starts it
 * until it has handled the intent.
 */
public abstract class WakefulIntentService extends IntentService {

	static PowerManager.WakeLock lockStatic;

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taldetra-scheduler:wakeful");
			// With reference counting, alarms that fire close together each keep the lock held
			// until their own intent is handled.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * The work, done while the lock is held.
	 */
	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// In finally, so an exception in doWakefulWork still gives back the lock.
			getLock(this).release();
		}
	}
}
