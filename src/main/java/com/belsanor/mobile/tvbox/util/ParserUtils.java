package com.belsanor.mobile.tvbox.util;

import android.util.Xml;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for reading the channel and programme XML.
 */
public class ParserUtils {

	/**
	 * Programme times as the programme server writes them, e.g. "20261212193000 +0300".
	 */
	private static final String TIME_FORMAT = "yyyyMMddHHmmss Z";

	private ParserUtils() {
	}

	public static XmlPullParser newPullParser(InputStream input)
			throws XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the XML declaration or the byte order
		// mark.
		parser.setInput(input, null);
		return parser;
	}

	/**
	 * Parses a programme time into epoch milliseconds.
	 */
	public static long parseTime(String time) throws ParseException {
		// A new format on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
		// the digits ASCII. A malformed time throws ParseException, and text after the zone is
		// ignored.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
	}
}
