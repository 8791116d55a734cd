/*
 * Turns free text into candidate reminder times ("HH:mm") and dates ("MMM, dd") measured from the
 * current clock. The class is a stateless lazy singleton. getTime and getDate each run a series of
 * independent keyword and regex checks over the lowercased input and append every hit in check
 * order, so a result can hold several entries, including duplicates, or be empty. Only getTime
 * stops early: explicit h:mm times suppress all other checks. getDate hands numeric day/month
 * pairs to format and looks up the day for month names through getNumber.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeParser {

	private static TimeParser instance;

	private TimeParser() {
	}

	/**
	 * Creates the instance on first call; synchronized so concurrent first callers share a single
	 * instance.
	 */
	public static synchronized TimeParser getInstance() {
		if (instance == null) {
			instance = new TimeParser();
		}

		return instance;
	}

	public List<String> getTime(String input) {
		List<String> time = new ArrayList<String>();
		// Lowercasing makes every keyword check case-insensitive; trim leaves inner spaces, which
		// the token splits below rely on.
		input = input.toLowerCase().trim();

		// One or two digits, a colon, then two digits: "9:30 or 10:15" yields "9:30" and "10:15",
		// kept as written with no padding or range check.
		Pattern pattern1 = Pattern.compile("[0-9]?[0-9]:[0-9][0-9]");
		Matcher matcher1 = pattern1.matcher(input);
		while (matcher1.find()) {
			String timeStr = matcher1.group();
			if (timeStr != null)
				time.add(timeStr);
		}

		// Explicit clock times win outright; none of the keyword or bare-number checks run.
		if (time.size() > 0)
			return time;

		// MarkO hours
		String[] markoHours = new String[] { "afternoon", "morning", "night", "lunch", "breakfast", "dinner", "evening", "noon", "midnight" };
		// Indexed in parallel with markoHours. Matching is by substring, so "afternoon" adds 18:00
		// and then 12:00 because it contains "noon", and "midnight" adds 22:00 and 00:00.
		String[] hours = new String[] { "18:00", "10:00", "22:00", "14:00", "9:00", "20:00", "19:00", "12:00", "00:00" };

		for (int i = 0; i < hours.length; i++) {
			if (input.contains(markoHours[i])) {
				time.add(hours[i]);
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String[] parts = input.split(" ");

		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			// -1 means this token named no relative offset; only positive values produce a time.
			int minutesToAdd = -1;

			if (part.equalsIgnoreCase("now"))
				minutesToAdd = 30;
			if (part.equalsIgnoreCase("hour"))
				minutesToAdd = 60;
			if (part.equalsIgnoreCase("later"))
				minutesToAdd = 60 * 6;

			// The count word is searched in the whole input, and a later table match overwrites an
			// earlier one: "in two hours" gives 120 minutes, "a few hours" 180.
			if (part.equalsIgnoreCase("hours")) {
				String[] words = new String[] { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "few", "couple", "several" };
				int[] hrs = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 3, 2, 4 };

				for (int j = 0; j < hrs.length; j++) {
					if (input.contains(words[j])) {
						minutesToAdd = hrs[j] * 60;
					}
				}
			}

			if (minutesToAdd > 0) {
				Date now = new Date();
				// Offset from the current instant and formatted in 24-hour time, dropping the day:
				// at 23:00, "in an hour" gives "00:00".
				Date resultDate = new Date(now.getTime() + (minutesToAdd * 60 * 1000));
				time.add(sdf.format(resultDate));
			}
		}

		// Every one- or two-digit run becomes an hour, in addition to any keyword hits above: "at
		// 5" gives "05:00".
		Pattern pattern2 = Pattern.compile("[0-9]?[0-9]");
		Matcher matcher2 = pattern2.matcher(input);

		while (matcher2.find()) {
			int hour = Integer.parseInt(matcher2.group());
			int minuteAddition = 0;

			// The minute applies to every number found, and "half" is checked last so it wins when
			// both words appear: "half 7" gives "07:30".
			if (input.contains("quarter"))
				minuteAddition = 15;
			if (input.contains("half"))
				minuteAddition = 30;

			// Hours below 10 are zero-padded, so the output is always two digits, a colon and two
			// digits.
			String timeToAdd = "" + hour;
			if (hour < 10)
				timeToAdd = "0" + hour;

			if (minuteAddition < 10)
				timeToAdd += ":0" + minuteAddition;
			else
				timeToAdd += ":" + minuteAddition;

			time.add(timeToAdd);
		}

		return time;
	}

	public List<String> getDate(String input) {
		List<String> date = new ArrayList<String>();
		// Commas become spaces so "fri, 12" splits into a clean "fri" token.
		input = input.toLowerCase().trim().replaceAll(",", " ");

		// One or two digits, then a dot, slash or hyphen, then one or two digits: "12.5" and "3-4"
		// both match, and format decides which number is the month.
		Pattern pattern2 = Pattern.compile("[0-9]?[0-9][./-][0-9]?[0-9]");
		Matcher matcher2 = pattern2.matcher(input);

		while (matcher2.find()) {
			String token = matcher2.group();
			String[] parts = token.split("[./-]");

			int item1 = Integer.parseInt(parts[0]);
			int item2 = Integer.parseInt(parts[1]);

			String dateStr = format(item1, item2);
			if (dateStr != null)
				date.add(dateStr);
		}

		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd");
		GregorianCalendar calendar = new GregorianCalendar();
		// Calendar numbers Sunday as 1 through Saturday as 7, which dayIds follow; "weekend" also
		// contains "week", so it adds the Sunday date twice.
		int currDay = calendar.get(Calendar.DAY_OF_WEEK);
		String[] days = new String[] { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "weekend", "week" };
		int[] dayIds = new int[] { 2, 3, 4, 5, 6, 7, 1, 1, 1 };

		for (int i = 0; i < days.length; i++) {
			if (input.contains(days[i])) {
				// Without "next" this picks the next strictly future occurrence, so naming today
				// gives 7. "next" adds one more week, so "next" with today's name gives 14. On a
				// Wednesday (4): "friday" gives 2 and "next friday" 9; "monday" gives 5 and
				// "next monday" 12.
				int daysToAdd = dayIds[i] - currDay;

				if (input.contains("next")) {
					if (daysToAdd <= 0)
						daysToAdd += 14;
					else
						daysToAdd += 7;
				} else {
					if (daysToAdd <= 0)
						daysToAdd += 7;
				}

				Date resultDate = new Date(now.getTime() + (daysToAdd * 24 * 60 * 60 * 1000));
				date.add(sdf.format(resultDate));
			}
		}

		// Abbreviations must equal a whole space-separated token, so "monday" is not also matched
		// as "mon".
		String[] daysShort = new String[] { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };
		int[] dayShortIds = new int[] { 2, 3, 4, 5, 6, 7, 1 };

		for (int i = 0; i < daysShort.length; i++) {
			String day = daysShort[i];
			String[] parts = input.split(" ");
			for (int j = 0; j < parts.length; j++) {
				if (day.equalsIgnoreCase(parts[j])) {
					int daysToAdd = dayShortIds[i] - currDay;

					if (input.contains("next")) {
						if (daysToAdd <= 0)
							daysToAdd += 14;
						else
							daysToAdd += 7;
					} else {
						if (daysToAdd <= 0)
							daysToAdd += 7;
					}

					Date resultDate = new Date(now.getTime() + (daysToAdd * 24 * 60 * 60 * 1000));
					date.add(sdf.format(resultDate));
				}
			}
		}

		// "day after tomorrow" also contains "tomorrow", so it adds both +2 and +1 days; "soon"
		// means three days ahead.
		String[] soon = new String[] { "day after tomorrow", "today", "tomorrow", "soon" };
		int[] soonIds = new int[] { 2, 0, 1, 3 };
		for (int i = 0; i < soonIds.length; i++) {
			String soonStr = soon[i];
			int daysToAdd = soonIds[i];
			if (input.contains(soonStr)) {
				Date resultDate = new Date(now.getTime() + (daysToAdd * 24 * 60 * 60 * 1000));
				date.add(sdf.format(resultDate));
			}
		}

		// Each count word present adds its own date: "two days" gives +2, "a couple of days" +2.
		if (input.contains("days")) {
			String[] dayWords = new String[] { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "few", "couple", "several" };
			int[] dayCounts = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 3, 2, 4 };

			for (int i = 0; i < dayCounts.length; i++) {
				if (input.contains(dayWords[i])) {
					int daysToAdd = dayCounts[i];
					Date resultDate = new Date(now.getTime() + (daysToAdd * 24 * 60 * 60 * 1000));
					date.add(sdf.format(resultDate));
				}
			}
		}

		int currMonthId = calendar.get(Calendar.MONTH);
		int currYear = calendar.get(Calendar.YEAR);
		// Month lengths indexed by Calendar's zero-based month; February gets 29 days when the
		// year is divisible by 4.
		int[] maxMonthDays = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		if (currYear % 4 == 0)
			maxMonthDays[1] += 1;

		if (input.contains("month")) {
			// The single-space entry matches any input containing a space and adds one month, as
			// does "next".
			String[] monthWords = new String[] { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "few", "couple", "several", "next", " " };
			int[] monthCounts = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 3, 2, 4, 1, 1 };

			for (int i = 0; i < monthCounts.length; i++) {
				if (input.contains(monthWords[i])) {
					// In November (10), "three months" gives (3 + 10) % 12 = 1, February; only
					// month and day are set, so the year stays the current one.
					int targetMonth = (monthCounts[i] + currMonthId) % 12;
					// Keeps today's day of month unless the target month is shorter: on the 31st
					// with target April, min(30, 31) gives 30.
					int daysMonth = Math.min(maxMonthDays[targetMonth], calendar.get(Calendar.DAY_OF_MONTH));
					// This calendar is shared by the month sections below, so each later set
					// starts from the fields left here.
					calendar.set(Calendar.DAY_OF_MONTH, daysMonth);
					calendar.set(Calendar.MONTH, targetMonth);
					date.add(sdf.format(calendar.getTime()));
				}
			}
		}

		// May appears only among the abbreviations, where it is matched as the token "may".
		String[] monthNames = new String[] { "january", "february", "march", "april", "june", "july", "august", "september", "october", "november", "december" };
		int[] monthNameIds = new int[] { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11 };

		for (int i = 0; i < monthNameIds.length; i++) {
			if (input.contains(monthNames[i])) {
				// Without a day number the month's last day is used: "march 5" gives Mar, 05,
				// "june" gives Jun, 30.
				int daysMonth = maxMonthDays[monthNameIds[i]];
				// getNumber scans the whole input, so the first number up to 31 anywhere becomes
				// the day, even one from a numeric date.
				int specifiedDays = getNumber(input);
				if (specifiedDays >= 0)
					daysMonth = Math.min(daysMonth, specifiedDays);
				calendar.set(Calendar.DAY_OF_MONTH, daysMonth);
				calendar.set(Calendar.MONTH, monthNameIds[i]);
				date.add(sdf.format(calendar.getTime()));
			}
		}

		String[] monthNameShort = new String[] { "jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "oct", "nov", "dec", "may" };
		int[] monthShortIds = new int[] { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 4 };

		for (int i = 0; i < monthNameShort.length; i++) {
			String monthS = monthNameShort[i];
			// Abbreviations must equal a whole token, so "march" is handled only by the long-name
			// loop; "mar 5" gives Mar, 05.
			String[] parts = input.split(" ");

			for (int j = 0; j < parts.length; j++) {
				if (monthS.equalsIgnoreCase(parts[j])) {
					int daysMonth = maxMonthDays[monthShortIds[i]];
					int specifiedDays = getNumber(input);
					if (specifiedDays >= 0)
						daysMonth = Math.min(daysMonth, specifiedDays);
					calendar.set(Calendar.DAY_OF_MONTH, daysMonth);
					calendar.set(Calendar.MONTH, monthShortIds[i]);
					date.add(sdf.format(calendar.getTime()));
				}
			}
		}

		return date;
	}

	/**
	 * A first number above 12 is read as the day, otherwise as the month: 25/3 gives Mar, 25 and
	 * 3/4 gives Mar, 04. Returns null when the month would exceed 12, as with 13/14. The current
	 * year is used.
	 */
	private String format(int first, int second) {
		int month = -1;
		int day = -1;

		if (first > 12) {
			month = second;
			day = first;
		} else {
			month = first;
			day = second;
		}

		// A first value over 12 was taken as the day, so the month is now the second value; only
		// that second value can exceed 12 here.
		if (month > 12)
			return null;

		SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd");
		GregorianCalendar calendar = new GregorianCalendar();
		// Calendar months are zero-based, hence month - 1. The day is not range-checked and the
		// default lenient calendar rolls it over, so 2/30 in a non-leap year gives Mar, 02.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);

		return sdf.format(calendar.getTime());
	}

	private int getNumber(String input) {
		// Returns the first one- or two-digit run that is at most 31, skipping larger ones: "the
		// 45th or 7th" gives 7. Returns -1 when there is none.
		Pattern pattern = Pattern.compile("[0-9]?[0-9]");
		Matcher matcher = pattern.matcher(input);

		while (matcher.find()) {
			String numStr = matcher.group();
			int number = Integer.parseInt(numStr);
			if (number <= 31) {
				return number;
			}
		}

		return -1;
	}
}
