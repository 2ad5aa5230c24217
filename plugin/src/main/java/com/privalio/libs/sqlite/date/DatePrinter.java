/*
 * Declares a date printer that renders milliseconds, a Date or a Calendar as a String or appends
 * it to a caller-supplied StringBuffer, and exposes its pattern, time zone and locale.
 */
package com.privalio.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {
	String format(long millis);

	String format(Date date);

	String format(Calendar calendar);

	StringBuffer format(long millis, StringBuffer buf);

	StringBuffer format(Date date, StringBuffer buf);

	StringBuffer format(Calendar calendar, StringBuffer buf);

	String getPattern();

	TimeZone getTimeZone();

	Locale getLocale();

	StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition fieldPosition);
}
