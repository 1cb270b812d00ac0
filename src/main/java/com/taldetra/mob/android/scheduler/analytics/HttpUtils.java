/*
 * Sends analytics HTTP GET or POST requests through a shared Apache HttpClient and returns the
 * status code and body bytes in a small result object. Each call to http gets the cached client
 * from getAndroidClient, which builds it once through getClientByUserAgent and keeps it in a
 * static field. It then merges optional signature fields and caller key/value pairs into one map
 * and sends them either in the query string or as a form body. Failures are never thrown to the
 * caller; they come back as status 0 with a message. The nested MD5 helper produces the hex digest
 * used as the request signature.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.util.Log;

import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HttpUtils {
	protected static ThreadSafeClientConnManager androidConnectionManager;
	protected static ThreadSafeClientConnManager mozillaConnectionManager;
	protected static DefaultHttpClient androidClient;
	protected static DefaultHttpClient mozillaClient;
	protected static DefaultHttpClient redirectClient;

	private static String ANDROID_SCHEDULER_USER_AGENT = "Android (Scheduler/0.6/Milano)";
	private static String ANALYTICS_KEY = "Scheduler.Analytics.apiKey";
	private static String ANDROID_USER_AGENT = "Android";
	private static String MOZILLA_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9.1.4) Gecko/20091007 Firefox/3.5.4";
	private static final String SECURITY_SALT = "YOUR_SECURITY_SALT";

	/**
	 * The first call builds the client with the scheduler user agent, and every later call returns
	 * that same instance, so all requests from http share one client.
	 */
	public static DefaultHttpClient getAndroidClient() {
		androidClient = getClientByUserAgent(androidConnectionManager,
				androidClient, ANDROID_SCHEDULER_USER_AGENT);
		return androidClient;
	}

	public static DefaultHttpClient getMozillaClient() {
		mozillaClient = getClientByUserAgent(mozillaConnectionManager,
				mozillaClient, MOZILLA_USER_AGENT);
		return mozillaClient;
	}

	/**
	 * A non-null client is returned as it is, so a client is only ever built once per field.
	 */
	private static DefaultHttpClient getClientByUserAgent(
			ThreadSafeClientConnManager cm, DefaultHttpClient httpClient,
			String userAgent) {
		if (httpClient != null) {
			return httpClient;
		}

		final HttpParams params = new BasicHttpParams();
		// The pool allows at most 5 connections, waits up to 10 s for a free connection or to
		// connect, and waits 3 s for data. These settings are applied only when no manager is
		// passed in; otherwise the new client gets params holding only the redirect flag.
		if (cm == null) {
			ConnManagerParams.setMaxTotalConnections(params, 5);
			ConnManagerParams.setTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setLinger(params, 0);
			HttpConnectionParams.setSocketBufferSize(params, 512);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(params, userAgent);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		}
		// This is set on both paths, so redirects are always followed.
		HttpClientParams.setRedirecting(params, true);
		return new DefaultHttpClient(cm, params);
	}

	/**
	 * Passing no appId means no signature fields are added, and the body is read.
	 */
	public static HttpUtilsResponse http(Context context, String url,
			boolean isPost, Object... params) {
		return http(context, null, null, isPost, false, url, params);
	}

	/**
	 * The response field stays null unless the status was 200 and the body was read. statusMessage
	 * is filled only when an exception is caught.
	 */
	public static class HttpUtilsResponse {
		public byte[] response = null;
		public int status = 0;
		String statusMessage;

		/**
		 * A missing body raises an exception that carries the status and message. For example, a
		 * 404 gives "Empty response. Status [404] Message [null]". The bytes are decoded with the
		 * platform default charset.
		 */
		public String getStringResponse() throws Exception {
			if (response == null) {
				throw new Exception("Empty response. Status [" + status
						+ "] Message [" + statusMessage + "]");
			}
			return new String(response);
		}

		public JSONObject getJSONObjectResponse() throws Exception {
			String json = getStringResponse();
			return new JSONObject(json);
		}

		/**
		 * Returns the size of the response in bytes
		 */
		public int getLength() {
			return response == null ? 0 : response.length;
		}
	}

	/**
	 * Errors never propagate from here: the status stays 0 and statusMessage says what failed.
	 */
	public static HttpUtilsResponse http(Context context, String appId,
			String userId, boolean isPost, boolean skipResponse, String url,
			Object... params) {
		HttpUtilsResponse resultObj = new HttpUtilsResponse();

		HttpEntity entity = null;
		String dbgMethod = "GET";

		boolean closeStream = false;
		InputStream in = null;
		long start = System.currentTimeMillis();
		try {
			DefaultHttpClient client = getAndroidClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			StringBuilder dbg = new StringBuilder(url);
			dbg.append("?");

			HashMap<String, String> mparams = new HashMap<String, String>();

			// The same ts goes into both the hash and the ts field, so the receiver can recompute
			// the code. If userId is null, the text "null" is hashed, but the userId field itself
			// is dropped by the null check below.
			if (appId != null) {
				mparams.put(
						"apiKey",
						MetaDataUtils.getString(context, ANALYTICS_KEY,
								"debug-api-key"));
				mparams.put("appId", appId);
				mparams.put("userId", userId);
				long ts = System.currentTimeMillis();
				// request signature: MD5 of appId, userId, salt and timestamp
				mparams.put("securityCode", MD5.encode(appId + userId + SECURITY_SALT
						+ String.valueOf(ts)));
				mparams.put("ts", String.valueOf(ts));
			}

			// params are key/value pairs: each odd index holds the value for
			// the key just before it
			if (params != null) {
				// Keys sit at even indexes. For example, ("page", 2, "q", null) sends only page=2,
				// and on an odd-length array the last key is ignored. These puts run after the
				// signature fields, so a caller key with the same name replaces them.
				for (int i = 0; i < params.length; i++) {
					if (((i % 2) > 0) && params[i] != null) {
						mparams.put(params[i - 1].toString(), params[i].toString());
					}
				}
			}

			// HashMap iteration gives no fixed parameter order. The apiKey value is masked only in
			// the debug string; the real value still goes into the pairs.
			final Set<String> keys = mparams.keySet();
			for (String key : keys) {
				final String val = mparams.get(key);
				if (val != null) {
					dbg.append(key).append("=")
							.append("apiKey".equals(key) ? "***" : URLEncoder.encode(val))
							.append("&");
					nvps.add(new NameValuePair() {
						@Override
						public String getValue() {
							return val;
						}

						@Override
						public String getName() {
							return key;
						}
					});
				}
			}

			HttpUriRequest request = null;
			if (isPost) {
				HttpPost reqPost = new HttpPost(url);
				UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvps,
						"utf-8");
				reqPost.setEntity(uefe);
				dbgMethod = "POST";
				Log.d("taldetra-analytics", "POST " + dbg);
				request = reqPost;
			} else {
				StringBuilder finalUrl = new StringBuilder(url);
				if (nvps != null && nvps.size() > 0) {
					String enc = URLEncodedUtils.format(nvps, "utf-8");
					finalUrl.append((url.indexOf("?") < 0 ? "?" : "&") + enc);
				}
				Log.d("taldetra-analytics", "GET " + dbg);
				request = new HttpGet(finalUrl.toString());
			}

			request.setHeader("Accept", "*/*");

			HttpResponse response = client.execute(request);

			entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			resultObj.status = status;
			// The body is read only for status 200 when skipResponse is false. In every other case
			// the entity is consumed so its connection goes back to the pool.
			if (status == 200 && !skipResponse) {
				closeStream = true;
				in = entity.getContent();
				byte[] buffer = new byte[512];
				int len = 0;
				FastByteArrayOutputStream dataStream = new FastByteArrayOutputStream();
				// The body is copied in 512-byte chunks until read returns 0 or -1.
				while ((len = in.read(buffer)) > 0) {
					dataStream.write(buffer, 0, len);
				}
				dataStream.flush();
				resultObj.response = dataStream.toByteArray();
				dataStream.close();
				in.close();
				in = null;
				// Clearing the flag after a normal close keeps the finally block from closing the
				// stream a second time.
				closeStream = false;
				Log.d("taldetra-analytics", "fetched " + dbgMethod + " ["
						+ url + "]: download["
						+ resultObj.getLength() + "] from["
						+ entity.getContentLength() + "] in "
						+ (System.currentTimeMillis() - start) + "ms");
			} else if (entity != null) {
				entity.consumeContent();
			}
		} catch (SocketTimeoutException ste) {
			resultObj.statusMessage = "Network timeout:" + ste.getMessage();
		} catch (SocketException ste) {
			resultObj.statusMessage = "Network timeout:" + ste.getMessage();
		} catch (IOException ioe) {
			resultObj.statusMessage = "Connection error:" + ioe.getMessage();
			Log.w("taldetra", "Error executing " + url, ioe);
		} catch (Exception e) {
			resultObj.statusMessage = "Error, please retry later: "
					+ e.getMessage();
			Log.e("taldetra", "Error executing API " + url);
		} finally {
			// This only fires when reading stopped partway, leaving the stream open.
			if (entity != null && in != null && closeStream) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}
		return resultObj;
	}

	public static class MD5 {
		/**
		 * Negative bytes are shifted into 0..255 before formatting, and single digits are padded.
		 * For example, -1 becomes "ff" and 10 becomes "0a", so a 16-byte digest gives 32
		 * characters.
		 */
		public static String asHex(byte hash[]) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				int intVal = hash[i] >= 0 ? hash[i] : hash[i] + 256;
				String hex = Integer.toHexString(intVal);
				if (hex.length() == 1)
					buf.append("0");
				buf.append(hex);
			}
			return buf.toString();
		}

		/**
		 * A null input returns null, and a missing MD5 provider also leaves the result null. The
		 * string is hashed using its platform default charset bytes.
		 */
		public static String encode(String pass) {
			if (pass == null)
				return null;
			String result = null;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(pass.getBytes());
				result = MD5.asHex(md.digest());
			} catch (NoSuchAlgorithmException nsae) {
			}
			return result;
		}
	}

}
