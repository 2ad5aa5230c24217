/*
 * Declares a date parser that turns text into a Date, either throwing ParseException or tracking
 * progress through a ParsePosition, and exposes its pattern, time zone and locale.
 */
package com.privalio.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser {
	Date parse(String source) throws ParseException;

	Date parse(String source, ParsePosition pos);

	String getPattern();

	TimeZone getTimeZone();

	Locale getLocale();

	Object parseObject(String source) throws ParseException;

	Object parseObject(String source, ParsePosition pos);
}
