/*
 * Converts between Date objects and text in the fixed year-month-day pattern, creating each
 * SimpleDateFormat on first use and reusing it from a static map keyed by pattern.
 */
package com.tellario.moboff.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {

	private static Map<String, SimpleDateFormat> formatters;

	/**
	 * Returns null when the text does not match the pattern, because the ParseException is
	 * swallowed.
	 */
	public static Date parseDate(String _dateStr) {
		Date date = null;

		try {
			date = getFormatter("yyyy-MM-dd").parse(_dateStr);
		} catch (ParseException e) {}

		return date;
	}

	public static String formatDate(Date _date) {
		return getFormatter("yyyy-MM-dd").format(_date);
	}

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat getFormatter(String _pattern) {

		if (formatters == null) {
			formatters = new HashMap<String, SimpleDateFormat>();
		}

		// Only the first request for a pattern creates a formatter; later calls get that same
		// instance back.
		if (formatters.get(_pattern) == null) {
			formatters.put(_pattern, new SimpleDateFormat(_pattern));
		}

		return formatters.get(_pattern);
	}
}
