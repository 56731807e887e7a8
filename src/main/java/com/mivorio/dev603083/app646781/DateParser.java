/*
 * Parses a date string by trying fixed patterns in order and taking the first one that reads the
 * whole trimmed text. Text that matches no pattern gives null.
 */
package com.mivorio.dev603083.app646781;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and track tags carry.
 */
public final class DateParser {

	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd",
		"yyyy"
	};

	private DateParser() {
	}

	/**
	 * A feed-style date ("Tue, 10 Jun 2003 04:00:00 GMT"), an ISO date or a year ("2014"); null
	 * when the text is none of these.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String pattern : PATTERNS) {
			// Each try uses a new format. Locale.US lets English day and month names parse
			// whatever the device locale is.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing rejects out-of-range fields, such as day 32, instead of rolling them
			// over into the next month.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// The whole text must be consumed. For example, "2014 x" under "yyyy" stops at index
			// 4, so it fails that pattern and every other one.
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
