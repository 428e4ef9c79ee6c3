package com.lorridex.misrecetas;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a form-encoded POST or a query-string GET and parses the whole response body as one JSON
 * object.
 */
class HttpJsonClient {

	private static JSONObject result;
	private static InputStream responseStream;
	private static String responseText = "";

	/**
	 * The method must be exactly "POST" or "GET". The state is in static fields shared by every
	 * instance, so it is cleared first: a step that fails gives null, not the previous call's answer.
	 */
	JSONObject sendRequest(final String url, final String method, final List<NameValuePair> params) {

		result = null; responseStream = null; responseText = "";
		try {

			// request method is POST
			if (method.equals("POST")) {

				final AbstractHttpClient httpClient = new DefaultHttpClient();

				final HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params));

				final HttpResponse httpResponse = httpClient.execute(httpPost);
				final HttpEntity httpEntity = httpResponse.getEntity();
				responseStream = httpEntity.getContent();

			}
			// request method is GET
			else if (method.equals("GET")) {

				final AbstractHttpClient httpClient = new DefaultHttpClient();
				// Parameters are UTF-8 encoded and appended after "?", even when the list is
				// empty.
				final String paramString = URLEncodedUtils.format(params, "utf-8");

				final HttpGet httpGet = new HttpGet(url + "?" + paramString);

				final HttpResponse httpResponse = httpClient.execute(httpGet);
				final HttpEntity httpEntity = httpResponse.getEntity();
				responseStream = httpEntity.getContent();

			}

		} catch (final IOException e) {
			e.printStackTrace();
		}

		try {

			// The body is decoded as ISO-8859-1. Lines are rejoined with "\n", whatever line
			// breaks the server sent.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.ISO_8859_1), 8);
			final StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			responseText = sb.toString();

		} catch (final Exception e) {
			Log.e("Buffer Error", "Error converting result " + e);
		} finally {
			// Closed whether the body was read whole or not, which also frees the connection.
			try { if (responseStream != null) responseStream.close(); } catch (final IOException e) { }
		}

		try {
			// A body that is not a single JSON object ends up in the catch below.
			result = new JSONObject(responseText);
		} catch (final JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e);
		}

		return result;
	}
}
