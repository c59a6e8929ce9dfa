package com.belsanor.mobile.tvbox.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.belsanor.mobile.tvbox.io.XmlHandler.HandlerException;
import com.belsanor.mobile.tvbox.util.ParserUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple class that handles executing {@link XmlHandler} against a specific
 * {@link ContentResolver}.
 */
public class LocalExecutor {

	private ContentResolver resolver;
	private Resources resources;

	public LocalExecutor(Resources res, ContentResolver resolver) {
		this.resources = res;
		this.resolver = resolver;
	}

	/**
	 * Execute the given {@link XmlHandler} against the supplied XML asset.
	 */
	public void execute(Context context, String assetName, XmlHandler handler)
			throws HandlerException {
		try {
			InputStream is = context.getAssets().open(assetName);
			// The asset stream is closed even when parsing or applying throws.
			try {
				final XmlPullParser parser = ParserUtils.newPullParser(is);
				handler.parseAndApply(parser, resolver);
			} finally {
				is.close();
			}
		} catch (HandlerException e) {
			// Passed on unchanged, not rewrapped with the asset name.
			throw e;
		} catch (XmlPullParserException e) {
			// Parse errors and read errors both name the asset that failed.
			throw new HandlerException("Problem parsing local asset: "
					+ assetName, e);
		} catch (IOException e) {
			throw new HandlerException("Problem parsing local asset: "
					+ assetName, e);
		}
	}

	/**
	 * Execute the given {@link XmlHandler} against the supplied XML resource.
	 */
	public void execute(int resId, XmlHandler handler) throws HandlerException {

		final XmlResourceParser parser = resources.getXml(resId);

		// The resource parser is closed even when parsing or applying throws.
		try {
			handler.parseAndApply(parser, resolver);
		} finally {
			parser.close();
		}
	}

}
