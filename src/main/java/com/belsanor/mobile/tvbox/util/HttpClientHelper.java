/*
 * Builds an Apache HTTP client whose connection and socket-read waits are both capped, so a
 * stalled server ends in an exception rather than an endless wait.
 */
package com.belsanor.mobile.tvbox.util;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP client the services download programmes with.
 */
public class HttpClientHelper {

	/**
	 * Used for both the connect timeout and the socket read timeout: 20 * 1000 = 20000 ms each.
	 */
	private static final int TIMEOUT_MS = 20 * 1000;

	private HttpClientHelper() {
	}

	public static HttpClient getHttpClient(Context context) {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}
}
