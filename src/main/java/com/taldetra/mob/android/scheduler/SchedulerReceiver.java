/*
 * Routes each incoming broadcast by its action to one of four paths. Boot completion records time
 * info through AnalyticsManager and asks SchedulerManager to restart all scheduled alarms. A time,
 * time zone or date change compares the wall clock with a saved wall-clock and uptime pair in
 * default shared preferences, then shifts the stored install and session timestamps by the jump.
 * Any other intent is a notification click when it carries a task id, which is reported and may
 * launch a wrapped activity. Otherwise it is a scheduled task, handed to ScheduledService under a
 * wake lock.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;

/**
 * 
 * This class will receive these kinds of notifications :
 * <br>
 * - on boot, to reschedule all alarms
 * <br>
 * - on time, timezone or date change, to shift the stored analytics timestamps
 * <br>
 * - on task scheduled, to fire the task
 *
 * <br>- on notification click, to start the activity if any
 * 
 */
public class SchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("taldetra-scheduler", "Intent Received : " + intent.getAction());

        String intentaction = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intentaction)) {

            Log.i("taldetra-scheduler", "starting OnBootReceiver " + intent.getAction());

            AnalyticsManager.saveTimeInfoInPreferences(context, true);
            SchedulerManager.getInstance().restartAll(context);

        } else if (Intent.ACTION_TIME_CHANGED.equals(intentaction) ||
        		Intent.ACTION_TIMEZONE_CHANGED.equals(intentaction) ||
        		Intent.ACTION_DATE_CHANGED.equals(intentaction)) {
        	
        	Log.e("* SchedulerReceiver", "Time Change? "+intentaction);
        	long curTime = System.currentTimeMillis();
        	long elapsedTime = SystemClock.elapsedRealtime();
        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	// A zero here means no pair has been stored yet, and then no timestamp is shifted.
        	long savedTime = prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0);
            long savedElapsedTime = prefs.getLong("BootReceiverSchedulerManager.elapsedRealtime", 0);
            if(savedTime != 0){
            	//ok there was already a reboot
            	AnalyticsManager.saveTimeInfoInPreferences(context, true);
            	// The saved wall-clock time plus the uptime elapsed since it was saved gives what
            	// the clock would read without the change. For example, a saved time of 1000, a
            	// saved uptime of 200 and a current uptime of 500 give 1300, so a current time of
            	// 4900 makes the difference 3600.
            	long oldTime = savedTime + (elapsedTime - savedElapsedTime);
            	
            	//difference between current time and old time (will be < 0 if time set backwards, > 0 if fwds):
            	final long timeDifference = curTime - oldTime;
            	
            	long originalInstallDayTs = prefs.getLong("taldetra.analytics.installts", 0);
            	long originalLastOpenDayTs = prefs.getLong("taldetra.analytics.sessionts", 0);
            	
            	// A zero install timestamp skips the edit. Otherwise both timestamps move by the
            	// same difference, so the gap between them is kept.
            	if(originalInstallDayTs != 0){
            		SharedPreferences.Editor editPrefs = prefs.edit();
            		
            		editPrefs.putLong("taldetra.analytics.installts", originalInstallDayTs+timeDifference);
            		editPrefs.putLong("taldetra.analytics.sessionts", originalLastOpenDayTs+timeDifference);
            		
            		// commit writes synchronously, so the shift is stored before onReceive
            		// returns.
            		editPrefs.commit();
            	}
            	
            }
            
            
        
        } else {

            // a task id means a notification was clicked, otherwise a scheduled task fires
        	String message_task_id = intent.getStringExtra("message.task.id");
            if (message_task_id != null) {
            	
            	AnalyticsManager.onNotificationClicked(context, message_task_id);
            	
                Intent realIntent = intent.getParcelableExtra("message.intent");
                if (realIntent != null) {
                    // An action equal to this marker means the notification has no activity to
                    // open.
                    if (!"taldetra-scheduler.nothing".equals(realIntent.getAction())) {
                        // A receiver's context is not an Activity, so Android requires this flag
                        // to start an activity from it.
                        realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(realIntent);
                    }
                } else {
                    Log.i("taldetra-scheduler", "Nothing to do with this notification");
                }

            } else {
                // The lock is taken before the service is started, while the receiver is still
                // running.
                WakefulIntentService.acquireStaticLock(context);
                Intent service = new Intent(context, ScheduledService.class);
                // All of the broadcast's extras are copied, so the service gets the task's data.
                service.putExtras(intent.getExtras());
                context.startService(service);
            }
        }
    }

}
