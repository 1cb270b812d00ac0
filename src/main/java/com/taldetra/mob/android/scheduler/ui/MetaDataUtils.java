/*
 * Reads application meta-data values from the package manifest and checks that the package
 * declares the permissions, receiver, service and a named activity that the scheduler relies on.
 * getString and getBoolean both go through getValue, which fetches the application's meta-data
 * bundle from the PackageManager and falls back to the caller's default when nothing is found.
 * Each check method asks the PackageManager for one kind of manifest entry, scans the returned
 * array for the required names, logs what is needed when the count falls short, and returns
 * whether the requirement was met.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

/**
 * Utility class for retrieving all the meta data values specified in the
 * manifest xml.
 */
public class MetaDataUtils {

	/**
	 * The raw meta-data entry is cast to String; a null result (missing key, no bundle, or a
	 * failed lookup) is replaced by defValue.
	 */
	public static String getString(Context ctx, String keyName, String defValue) {
		String value = (String) getValue(ctx, keyName);
		
		if (value == null) {
			value = defValue;
		}
		
		return value;
	}
	
	/**
	 * Works like getString for Boolean values; the primitive defValue is boxed when it is used.
	 */
	public static Boolean getBoolean(Context ctx, String keyName, boolean defValue) {
		Boolean value = (Boolean) getValue(ctx, keyName);
		
		if (value == null) {
			value = defValue;
		}
		
		return value;
	}

	/**
	 * Returns the raw object stored under keyName, or null when the bundle is absent, the key is
	 * missing, or any Throwable is raised, which is logged at info level and not rethrown.
	 * GET_META_DATA is passed because ApplicationInfo.metaData is only filled in when that flag is
	 * requested.
	 */
	private static Object getValue(Context ctx, String keyName) {
		Object value = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				value = bundle.get(keyName);
			}
		} catch (Throwable t) {
			Log.i("", "readKey", t);
		}

		return value;
	}
	
	/**
	 * Check if the scheduler permissions exist in the AndroidManifest.xml
	 * 
	 * @param context
	 * 
	 * @return return true if all permissions exist
	 */
	public static boolean checkSchedulerPermission(Context context) {
		// The result becomes true only once the match count reaches 4, one for each required
		// permission name. Example: a manifest requesting WAKE_LOCK, VIBRATE and INTERNET gives a
		// count of 2, so the method logs the error and returns false.
		boolean toReturn = false;
		int countPermissions = 0;

		PackageInfo packageInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// check permissions
		String[] permissions = packageInfo.requestedPermissions;
		for (int i = 0; permissions != null && i < permissions.length; i++) {
			if ("android.permission.RECEIVE_BOOT_COMPLETED".equals(permissions[i]) ||
					"android.permission.WAKE_LOCK".equals(permissions[i]) ||
					"android.permission.VIBRATE".equals(permissions[i]) ||
					"android.permission.ACCESS_NETWORK_STATE".equals(permissions[i])) {
				countPermissions++;
			}
			// Ends the scan as soon as all four names have been counted.
			if (countPermissions == 4){
				toReturn = true;
				break;
			}
		}

		// Runs whenever fewer than four names matched, including when requestedPermissions is null
		// and the loop never runs.
		if (countPermissions != 4) {
			Log.e("Manifest - Permissions Error",
					"You need to include the following permissions in the manifest.xml:\n\n" + 
					"\tandroid.permission.RECEIVE_BOOT_COMPLETED\n" + 
					"\tandroid.permission.WAKE_LOCK\n" + 
					"\tandroid.permission.VIBRATE\n" +
					"\tandroid.permission.ACCESS_NETWORK_STATE\n");
		}
		
		return toReturn;
	}
	
	/**
	 * Check if the scheduler receivers exist in the AndroidManifest.xml
	 * 
	 * @param context
	 * 
	 * @return return true if all receivers exist
	 */
	public static boolean checkSchedulerReceivers(Context context)
	{
		// The first declared receiver whose name equals the SchedulerReceiver class name sets the
		// result to true and ends the loop. Unlike the other checks, this one wraps the lookup and
		// scan in an outer catch.
		boolean toReturn = false;
		int countReceivers = 0;

		try
		{
			PackageInfo packageInfo = null;
			PackageManager packageManager = context.getPackageManager();
			try {
				packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("scheduler",e.getMessage(), e);
			}

			// check receiver SchedulerReceiver
			ActivityInfo[] receivers = packageInfo.receivers;
			for (int i = 0; receivers != null && i < receivers.length; i++) {
				if ("com.taldetra.mob.android.scheduler.SchedulerReceiver".equals(receivers[i].name)) {
					countReceivers++;
					if (countReceivers == 1){
						toReturn = true;
						break;
					}
				}
			}

			if (countReceivers != 1) {
				Log.e("Manifest - Error",
						"You need to include the following receiver in the manifest.xml:\n\n" +
						"\tcom.taldetra.mob.android.scheduler.SchedulerReceiver\n");
			}
		}
		catch(Exception e)
		{
			Log.e("scheduler", e.getMessage(), e);
			// When any Exception escapes the lookup or scan, the method logs it and reports the
			// receiver as present, so callers see true rather than a failure.
			toReturn = true;
		}
		
		return toReturn;
	}
	
	/**
	 * Check if the scheduler services exist in the AndroidManifest.xml
	 * 
	 * @param context
	 * 
	 * @return return true if all services exist
	 */
	public static boolean checkSchedulerServices(Context context) {
		// Uses GET_SERVICES so that PackageInfo.services is populated, then matches the
		// ScheduledService class name the same way the receiver check does.
		boolean toReturn = false;
		int countServices = 0;

		PackageInfo packageInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// check service ScheduledService
		ServiceInfo[] services = packageInfo.services;
		for (int i = 0; services != null && i < services.length; i++) {
			if ("com.taldetra.mob.android.scheduler.ScheduledService".equals(services[i].name)) {
				countServices++;
				if (countServices == 1){
					toReturn = true;
					break;
				}
			}
		}

		if (countServices != 1) {
			Log.e("Manifest - Error",
					"You need to include the following services in the manifest.xml:\n\n" +
					"\tcom.taldetra.mob.android.scheduler.ScheduledService\n");
		}
		
		return toReturn;
	}

	/**
	 * Check if the scheduler activity exist in the AndroidManifest.xml
	 * 
	 * @param context
	 * 
	 * @return return true if the activity exist
	 */
	public static boolean checkSchedulerActivity(Context context, String activity) {
		// The activity argument must be a non-null fully qualified class name, because it is
		// compared with equals against ActivityInfo.name. When no declared activity matches, only
		// an info message is logged and the method returns false.
		boolean toReturn = false;
		int countActivity = 0;

		PackageInfo packageInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// check the given activity
		ActivityInfo[] arrActivityInfo = packageInfo.activities;
		for (int i = 0; arrActivityInfo != null && i < arrActivityInfo.length; i++) {
			if (activity.equals(arrActivityInfo[i].name)) {
				countActivity++;
				if(countActivity == 1) {
					toReturn = true;
					break;
				}
			}
		}

		if (countActivity != 1) {
			Log.i("Manifest - Info",
					"You will not save the notification history\n");
		}
		
		return toReturn;
	}
}
