/*
 * Tests HttpUtils against a local server whose handler records the method and the decoded form
 * fields. For GET it reads them from the query, and for POST from the body. It answers with JSON
 * echoing field a. Every request should carry apiKey, appId, userId, ts and securityCode besides
 * the caller's pairs. A failed connection should give status 0 with a message and no body.
 */
package com.taldetra.mob.android.scheduler.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Map<String, String> received = new HashMap<String, String>();
	private String method;
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			// URLDecoder undoes the encoding HttpUtils must apply; split with limit 2 keeps any
			// later = inside the value.
			String form = "GET".equals(method) ? exchange.getRequestURI().getRawQuery()
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				String[] keyValue = pair.split("=", 2);
				received.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
			}
			// Echoing a lets the tests check that the response body is read and decoded.
			byte[] body = ("{\"a\":\"" + received.get("a") + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsSignedParamsWithDefaultApiKey() throws Exception {
		// The fourth argument false gives a GET. "2 3" holds a space that must survive encoding.
		HttpUtils.HttpUtilsResponse response = HttpUtils.http(context, "app", "user", false, false, url, "a", "1", "b", "2 3");

		assertEquals(200, response.status);
		assertEquals("GET", method);
		assertSigned("debug-api-key");
		assertEquals("2 3", received.get("b"));
		assertEquals("1", response.getJSONObjectResponse().getString("a"));
	}

	@Test
	public void postSendsSignedParamsWithMetaDataApiKey() throws Exception {
		Bundle metaData = new Bundle();
		// An apiKey in the metadata is expected to replace the default key.
		metaData.putString("Scheduler.Analytics.apiKey", "key-1");
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

		// "é" is non-ASCII, so the echoed body matches only if both the form and the response are
		// handled as UTF-8.
		HttpUtils.HttpUtilsResponse response = HttpUtils.http(context, "app", "user", true, false, url, "a", "é", "b", "2");

		assertEquals("POST", method);
		assertSigned("key-1");
		assertEquals("{\"a\":\"é\"}", response.getStringResponse());
	}

	@Test
	public void nothingListeningGivesNoResponse() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A refused connection is expected to come back as a response with status 0 and a message,
		// not as an exception.
		HttpUtils.HttpUtilsResponse response = HttpUtils.http(context, "http://127.0.0.1:" + port + "/", false, "a", "1");

		assertEquals(0, response.status);
		assertNotNull(response.statusMessage);
		// Reading a body that never arrived is expected to throw.
		try {
			response.getStringResponse();
			fail();
		} catch (Exception expected) {
		}
	}

	private void assertSigned(String apiKey) throws Exception {
		assertEquals(apiKey, received.get("apiKey"));
		assertEquals("app", received.get("appId"));
		assertEquals("user", received.get("userId"));
		// securityCode is expected to be the MD5 of appId, userId, a fixed salt and ts joined in
		// that order, as lowercase hex.
		byte[] digest = MessageDigest.getInstance("MD5").digest(
				("app" + "user" + "YOUR_SECURITY_SALT" + received.get("ts")).getBytes(StandardCharsets.UTF_8));
		// %032x on the positive BigInteger restores leading zeros, so the expected code always has
		// 32 hex digits.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), received.get("securityCode"));
	}
}
