package com.belsanor.mobile.tvbox.io;

import android.content.ContentResolver;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.io.XmlHandler.HandlerException;
import com.belsanor.mobile.tvbox.util.ParserUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple class that handles executing {@link XmlHandler} against a specific
 * {@link ContentResolver}.
 */
public class RemoteExecutor {
	private final HttpClient httpClient;
	private final ContentResolver resolver;

	public RemoteExecutor(HttpClient httpClient, ContentResolver resolver) {
		this.httpClient = httpClient;
		this.resolver = resolver;
	}

	/**
	 * Execute a {@link HttpGet} request, passing a valid response through
	 * {@link XmlPullParser}.
	 */
	public void executeGet(String url, XmlHandler handler)
			throws HandlerException {
		// Logs the full URL at debug level.
		Log.d(Constants.TAG, url);
		final HttpUriRequest request = new HttpGet(url);
		execute(request, handler);
	}

	/**
	 * Execute this {@link HttpUriRequest}, passing a valid response through
	 * {@link XmlPullParser}.
	 */
	public void execute(HttpUriRequest request, XmlHandler handler)
			throws HandlerException {
		try {
			final HttpResponse resp = httpClient.execute(request);
			final int status = resp.getStatusLine().getStatusCode();
			// Any status other than 200 fails before the body is read, other 2xx codes included; the
			// body is consumed so the connection is released.
			if (status != HttpStatus.SC_OK) {
				EntityUtils.consume(resp.getEntity());
				throw new HandlerException("Unexpected server response "
						+ resp.getStatusLine() + " for "
						+ request.getRequestLine());
			}

			final InputStream input = resp.getEntity().getContent();
			// The stream is closed whether parsing succeeds or throws.
			try {
				final XmlPullParser parser = ParserUtils.newPullParser(input);
				handler.parseAndApply(parser, resolver);
			} catch (XmlPullParserException e) {
				// Malformed XML is reported with the request line, e.g. "GET <url> HTTP/1.1".
				throw new HandlerException("Malformed response for "
						+ request.getRequestLine(), e);
			} finally {
				if (input != null)
					input.close();
			}
		} catch (HandlerException e) {
			// Passed on unchanged, so its message isn't replaced by the generic read error below.
			throw e;
		} catch (IOException e) {
			// Covers failures from sending the request as well as from reading the body.
			throw new HandlerException("Problem reading remote response for "
					+ request.getRequestLine(), e);
		}
	}

}
