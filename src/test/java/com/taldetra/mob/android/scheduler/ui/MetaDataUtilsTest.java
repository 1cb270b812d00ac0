/*
 * Tests MetaDataUtils. Its getters read the application's manifest meta-data and fall back to a
 * default for absent keys. Its check methods confirm that the manifest declares the scheduler's
 * permission, receivers and services, and a named activity.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaDataUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readsMetaDataOrFallsBackToDefault() {
		// Before any metadata is set, both getters return the defaults they are given.
		assertEquals("none", MetaDataUtils.getString(context, "Scheduler.Analytics.url", "none"));
		assertTrue(MetaDataUtils.getBoolean(context, "flag", true));

		Bundle metaData = new Bundle();
		metaData.putString("Scheduler.Analytics.url", "http://127.0.0.1/");
		metaData.putBoolean("flag", false);
		// Replacing the package's metaData Bundle is how the test supplies the values.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

		assertEquals("http://127.0.0.1/", MetaDataUtils.getString(context, "Scheduler.Analytics.url", "none"));
		assertFalse(MetaDataUtils.getBoolean(context, "flag", true));
		// A key missing from a Bundle that is present still falls back to the default.
		assertEquals("none", MetaDataUtils.getString(context, "other", "none"));
	}

	@Test
	public void findsWhatTheManifestDeclares() {
		assertEquals("com.taldetra.mob.android.scheduler", context.getPackageName());
		assertTrue(MetaDataUtils.checkSchedulerPermission(context));
		assertTrue(MetaDataUtils.checkSchedulerReceivers(context));
		assertTrue(MetaDataUtils.checkSchedulerServices(context));

		ActivityInfo activity = new ActivityInfo();
		activity.packageName = context.getPackageName();
		activity.name = "com.example.MainActivity";
		// Registering the activity with the shadow PackageManager makes it findable; OtherActivity
		// is never registered, so it is expected to be reported missing.
		shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
		assertTrue(MetaDataUtils.checkSchedulerActivity(context, "com.example.MainActivity"));
		assertFalse(MetaDataUtils.checkSchedulerActivity(context, "com.example.OtherActivity"));
	}
}
