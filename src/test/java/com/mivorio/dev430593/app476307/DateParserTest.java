/*
 * Checks DateParser.parse against the date forms feeds use. RFC 822 style pubDates and ISO 8601
 * times map to one instant, plain years and dates map to local midnight, and text it cannot read
 * gives null.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateParserTest {

	/** Feed pubDates, with a numeric or named zone and a wrong weekday, and ISO 8601 times. */
	@Test
	public void readsFeedDates() {
		// Each input below names this same instant in a different zone. For example, 13:05:30 at
		// +0200 and 07:05:30 EDT, which is UTC-4, are both 11:05:30 UTC.
		long expected = 1212491130000L; // 2008-06-03 11:05:30 UTC
		assertEquals(expected, DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
		assertEquals(expected, DateParser.parse("Wed, 3 Jun 2008 13:05:30 +0200").getTime());
		assertEquals(expected, DateParser.parse("03 Jun 2008 07:05:30 EDT").getTime());
		assertEquals(expected, DateParser.parse("2008-06-03T11:05:30Z").getTime());
		assertEquals(expected, DateParser.parse("2008-06-03T13:05:30+02:00").getTime());
	}

	/** A plain year or date is the local start of it, so it is shown as that year or day. */
	@Test
	public void readsYearsAndDatesAsLocal() {
		assertEquals(new GregorianCalendar(2019, Calendar.JANUARY, 1).getTime(), DateParser.parse("2019"));
		assertEquals(new GregorianCalendar(2019, Calendar.MARCH, 4).getTime(), DateParser.parse("2019-03-04"));
	}

	/** Unreadable text gives null, so the episode screens show it raw. */
	@Test
	public void unreadableGivesNull() {
		assertNull(DateParser.parse("last spring"));
		assertNull(DateParser.parse("2019 live"));
	}
}
