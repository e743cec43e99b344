/*
 * Converts between epoch milliseconds and date strings. It formats either with a SimpleDateFormat
 * pattern in the default locale or with a DateFormat style in a given locale. The reformat methods
 * chain the two steps: a string is parsed to milliseconds and then formatted again. Parsing and
 * formatting both use the device's default time zone.
 */
package com.pelverio.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/*
 * Simplifies date logic with shared formatting variables (such as
 * Date.DATE_FORMAT) and simplified parsing (like Date.reformatDateString())
 */
public class Date {

    public static final String DATE_FORMAT = "yyyy-MM-dd";


    public static String millisecondsToDateString(long milliseconds) {
        return millisecondsToDateString(milliseconds, DATE_FORMAT);
    }

    public static String millisecondsToDateString(long milliseconds, String dateFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * dateFormat is a DateFormat style constant such as DateFormat.SHORT or DateFormat.LONG, not a
     * pattern; the locale decides field order and month names.
     */
    public static String millisecondsToDateString(long milliseconds, int dateFormat, Locale locale) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        return DateFormat.getDateInstance(dateFormat, locale).format(cal.getTime());
    }

    public static long stringToMilliseconds(String dateString) {
        return stringToMilliseconds(dateString, DATE_FORMAT);
    }

    public static long stringToMilliseconds(String dateString, String dateFormat) {
        // Null, empty and unparseable input all return 0, which callers cannot tell apart from the
        // epoch instant itself.
        long parsed = 0;
        if (dateString != null  &&  !dateString.isEmpty()) {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                // parse reads from the start of the string and may leave trailing text unread.
                // Time fields missing from the pattern default to midnight in the local zone.
                cal.setTime(sdf.parse(dateString));
                parsed = cal.getTimeInMillis();
            } catch (Exception e) {
                // unparseable dates yield 0
            }
        }
        return parsed;
    }

    public  static String reformatDateString(String dateString, String newFormat) {
        return reformatDateString(dateString, DATE_FORMAT, newFormat);
    }

    /**
     * The input must be in DATE_FORMAT. For example, with DateFormat.MEDIUM a yyyy-MM-dd string is
     * read as local midnight and printed in the locale's medium style, while bad input prints the
     * epoch date.
     */
    public static String reformatDateString(String dateString, int dateFormat, Locale locale) {
        long parsed = stringToMilliseconds(dateString, DATE_FORMAT);
        return millisecondsToDateString(parsed, dateFormat, locale);
    }

    /**
     * A string that does not match oldFormat becomes 0, and is printed as the epoch instant in
     * newFormat instead of being reported.
     */
    public static String reformatDateString(String dateString, String oldFormat, String newFormat) {
        long parsed = stringToMilliseconds(dateString, oldFormat);
        return millisecondsToDateString(parsed, newFormat);
    }
}
