/*
 * Formats and parses dates with a new SimpleDateFormat on each call, in Constants.DATE_FORMAT with
 * Locale.US and the default time zone.
 */
package com.ralneza.autoregistration.Util;

import com.ralneza.autoregistration.common.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between milliseconds, calendars and local date strings in Constants.DATE_FORMAT.
 */
public class DateHelper {

    public static String covertMsToString(long time) {
        return new SimpleDateFormat(Constants.DATE_FORMAT, Locale.US).format(new Date(time));
    }

    /**
     * An unparsable string gives 0.
     */
    public static long covertStringToMs(String time) {
        try {
            return new SimpleDateFormat(Constants.DATE_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // 0 is the epoch itself, so a failed parse looks the same as that instant to callers.
            return 0;
        }
    }

    public static String getStringFromCalendar(Calendar calendar) {
        // Keeps the calendar's instant and drops its time zone, since the format uses the default
        // one.
        return covertMsToString(calendar.getTimeInMillis());
    }
}
