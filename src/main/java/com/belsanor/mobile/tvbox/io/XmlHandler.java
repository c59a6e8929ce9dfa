package com.belsanor.mobile.tvbox.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract class that handles reading and parsing an {@link XmlPullParser} into a set of
 * {@link ContentProviderOperation}, which are applied to the authority as one batch.
 */
public abstract class XmlHandler {

	private final String authority;

	public XmlHandler(String authority) {
		this.authority = authority;
	}

	/**
	 * Parses the given parser and applies the resulting batch to the resolver.
	 */
	public void parseAndApply(XmlPullParser parser, ContentResolver resolver)
			throws HandlerException {
		// Parsing runs to the end before applyBatch is called, so XML that fails to parse writes
		// nothing to the provider.
		try {
			final ArrayList<ContentProviderOperation> batch = parse(parser, resolver);
			resolver.applyBatch(authority, batch);
		} catch (HandlerException e) {
			throw e;
		} catch (XmlPullParserException e) {
			throw new HandlerException("Problem parsing XML response", e);
		} catch (IOException e) {
			throw new HandlerException("Problem reading response", e);
		} catch (RemoteException e) {
			throw new HandlerException("Problem applying batch operation", e);
		} catch (OperationApplicationException e) {
			throw new HandlerException("Problem applying batch operation", e);
		}
	}

	/**
	 * Returns the operations only; parseAndApply applies them to the authority given to the
	 * constructor.
	 */
	public abstract ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
			ContentResolver resolver) throws XmlPullParserException, IOException;

	/**
	 * General {@link IOException} that indicates a problem occured while parsing or applying an
	 * {@link XmlPullParser}.
	 */
	public static class HandlerException extends IOException {

		public HandlerException(String message) {
			super(message);
		}

		public HandlerException(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public String toString() {
			// Appends the cause, e.g. "Problem reading response: java.net.SocketTimeoutException".
			if (getCause() != null) {
				return getLocalizedMessage() + ": " + getCause();
			} else {
				return getLocalizedMessage();
			}
		}
	}
}
