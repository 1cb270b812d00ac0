/*
 * Robolectric tests of how SchedulerReceiver and AnalyticsManager keep the analytics timestamps. A
 * time-change broadcast should shift installts and sessionts by the clock's jump, measured against
 * the stored reference. Without a reference it should leave them alone. A click broadcast should
 * POST a signed report to the URL in the manifest metadata, and a local HttpServer captures what
 * arrives.
 */
package com.taldetra.mob.android.scheduler.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.taldetra.mob.android.scheduler.SchedulerReceiver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

	private static final long D = 3600000;
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void clockChangeShiftsTheTimestamps() {
		long before = System.currentTimeMillis();
		// The reference claims the wall clock read before - D at the current elapsed time, so the
		// clock seems to have jumped forward by D with no time passing.
		prefs.edit().putLong("BootReceiverSchedulerManager.currentTimeMillis", before - D)
				.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime())
				.putLong("taldetra.analytics.installts", 1000).putLong("taldetra.analytics.sessionts", 2000).commit();

		sendTimeSet();

		// Worked example: installts 1000 should become 1000 + D, give or take the few ms the test
		// takes, and sessionts 2000 should move by the same shift.
		long shift = prefs.getLong("taldetra.analytics.installts", 0) - 1000;
		// The 5000 ms of slack covers the two clocks being read at slightly different moments.
		assertTrue(shift >= D && shift < D + 5000);
		assertEquals(2000 + shift, prefs.getLong("taldetra.analytics.sessionts", 0));
		// The reference should be rewritten from the new clock, so the next change is measured
		// from here.
		assertTrue(prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0) >= before);
	}

	@Test
	public void clockChangeWithoutReferenceKeepsTheTimestamps() {
		// No reference pair is stored, so there is nothing to measure a clock change against.
		prefs.edit().putLong("taldetra.analytics.installts", 1000).putLong("taldetra.analytics.sessionts", 2000).commit();

		sendTimeSet();

		assertEquals(1000, prefs.getLong("taldetra.analytics.installts", 0));
		assertEquals(2000, prefs.getLong("taldetra.analytics.sessionts", 0));
	}

	@Test
	public void clickIsReported() throws Exception {
		BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			Bundle metaData = new Bundle();
			metaData.putString("Scheduler.Analytics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/click");
			// The report URL is read from the application's meta-data through MetaDataUtils.
			shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

			click();
			// The report goes out on another thread, so the test waits up to ten seconds for it
			// instead of checking right after the click.
			String post = posts.poll(10, TimeUnit.SECONDS);
			assertNotNull(post);
			assertTrue(post, post.startsWith("POST "));
			// With no apiKey in the metadata, the default key is expected. securityCode= only
			// checks that the signature parameter is present.
			for (String param : new String[] {"event=click", "taskId=t1", "apiKey=debug-api-key", "securityCode="}) {
				assertTrue(post, post.contains(param));
			}
			long installts = prefs.getLong("taldetra.analytics.installts", 0);
			long sessionts = prefs.getLong("taldetra.analytics.sessionts", 0);
			assertNotEquals(0, installts);

			click();
			assertNotNull(posts.poll(10, TimeUnit.SECONDS));
			// The second click must keep the install time and stamp a session time no earlier than
			// the first.
			assertEquals(installts, prefs.getLong("taldetra.analytics.installts", 0));
			assertTrue(prefs.getLong("taldetra.analytics.sessionts", 0) >= sessionts);
		} finally {
			server.stop(0);
		}
	}

	private void sendTimeSet() {
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click() {
		context.sendBroadcast(new Intent(context, SchedulerReceiver.class).putExtra("message.task.id", "t1"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
