/*
 * Normalises the text by dropping a leading weekday and rewriting ISO zone suffixes, then tries
 * each pattern in turn. It returns the first date that consumes the whole string.
 */
package com.mivorio.dev430593.app476307;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of episodes: feed pubDates (RFC 822, the weekday optional), ISO 8601 dates
 * and times, and plain years. Dates without a time zone are local.
 */
public class DateParser {

	private static final String[] PATTERNS = {
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy"
	};

	/**
	 * Returns the date, or null when the text is in none of the forms above.
	 */
	public static Date parse(String text) {
		if (text == null) return null;
		// The weekday adds nothing and is often wrong in feeds.
		text = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
		// ISO zones "Z" and "+hh:mm" become "+hhmm", the form that pattern letter Z reads.
		text = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// Example: "2021-03-04T10:00:00+01:00" has become "2021-03-04T10:00:00+0100" by now, so
		// the two pubDate patterns fail and the third matches.
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Non-lenient parsing makes out-of-range fields such as month 13 fail instead of
			// rolling over into the next year.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// The index check rejects a match that covers only a prefix, so "2021-03-04 extra"
			// matches no pattern even though "yyyy-MM-dd" and "yyyy" each read part of it.
			if (date != null && position.getIndex() == text.length()) return date;
		}
		return null;
	}
}
