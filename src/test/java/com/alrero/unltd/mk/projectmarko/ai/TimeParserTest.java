/*
 * Checks TimeParser's extraction of dates, as "MMM, dd" strings, and clock times from free task
 * text. Expected dates are computed from the current clock, so the tests hold on any day.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeParserTest {

	private final TimeParser parser = TimeParser.getInstance();

	@Test
	public void readsDateAndTimeFromTaskText() {
		// The expected value uses the same pattern the parser returns, for 24 hours from now.
		String tomorrow = new SimpleDateFormat("MMM, dd").format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));

		assertEquals(Collections.singletonList(tomorrow), parser.getDate("call mom tomorrow at 9:30"));
		assertEquals(Collections.singletonList("9:30"), parser.getTime("call mom tomorrow at 9:30"));
	}

	@Test
	public void numericDateTakesTheMonthFirstUnlessTheFirstNumberIsOver12() {
		// 25.3 has 25 over 12, so it reads day first as March 25; 3/4 reads month first as March
		// 4; in 13/14 neither number can be a month, so the list is empty.
		assertEquals(Arrays.asList("Mar, 25"), parser.getDate("25.3"));
		assertEquals(Arrays.asList("Mar, 04"), parser.getDate("3/4"));
		assertEquals(Collections.emptyList(), parser.getDate("13/14"));
	}

	@Test
	public void aMonthAheadStopsAtTheLastDayOfAShorterMonth() {
		Calendar inAMonth = Calendar.getInstance();
		inAMonth.add(Calendar.MONTH, 1); // from the 29th to the 31st, the next month's last day if it is shorter

		assertEquals(new SimpleDateFormat("MMM, dd").format(inAMonth.getTime()), parser.getDate("in one month").get(0));
	}

	@Test
	public void timeFromMealWordsAndFromHalfPast() {
		// Meal words give a fixed hour, dinner 20:00, and half past gives a zero-padded hour,
		// 07:30, unlike 9:30 read from digits.
		assertEquals(Arrays.asList("20:00"), parser.getTime("dinner with the team"));
		assertEquals(Arrays.asList("07:30"), parser.getTime("half past 7"));
	}
}
