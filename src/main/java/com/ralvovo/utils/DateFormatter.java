/*
 * Formats and parses dates in fixed US-locale patterns, building a new SimpleDateFormat on each
 * call so that calls from different threads share no formatter state.
 */
package com.ralvovo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    private DateFormatter() {}

    /** Date and time, e.g. "2024/03/01 14:05:09". */
    public static String format(Date d) { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(d); }

    /** Date only, "yyyy/MM/dd"; parseDate reads the same form. */
    public static String formatDate(Date d) { return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(d); }

    /**
     * Throws ParseException when the text does not begin with a yyyy/MM/dd date; the result is
     * midnight in the default time zone.
     */
    public static Date parseDate(String s) throws ParseException { return new SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(s); }

    public static String formatNow(String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(new Date()); }
}
