package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateFormat;

import com.valsaro.vvm.application.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/** Helper class to format info for use in the display */
public class FormatUtil {
    /**
     * Time conversion constants in milliseconds; MILLS_PER_DAY is 86,400,000.
     */
    public static final long MILLS_PER_SECOND = 1000;
    public static final long MILLS_PER_MIN = 60000;
    public static final long MILLS_PER_HOUR = 3600000;
    public static final long MILLS_PER_DAY = MILLS_PER_HOUR * 24;

    public static final int MAX_PROGRESS = 1000;

    /**
     * Static and swappable through setCalendar so tests can fix what counts as today.
     */
    private static Today calendarToday = new Today();


    // don't allow this class to be instantiated
    private FormatUtil() {
    }


    @VisibleForTesting
    public static void setCalendar(Today t) {
        calendarToday = t;
    }

    /**
     * Format the provided timestamp for display in calls and voicemail screens.
     *
     * If the timestamp is after today, it displays as a time.
     * If the timestamp is within the last week, it displays as a Day-Of-Week and time.
     * If the timestamp is older than last week, it displays as a Month-Day.
     * If the timestamp is older than last year, it displays as a numeric date.
     *
     * @param dateMS The timestamp to format.
     * @param fileSize Not used.
     * @param context Needed to access the app resources and system settings (preference)
     */
    public static String formatDateString(long dateMS, long fileSize, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMS);

        // Today is midnight at the start of the current day, so any time later today is after it
        // and shows as a time only.
        Calendar today = calendarToday.get();

        String formatted;
        if (date.after(today)) {
            // today: time only
            formatted = DateFormat.getTimeFormat(context).format(date.getTime());
        } else {
            // Six days back from midnight today covers today plus the six previous calendar days;
            // on the 10th the cutoff is midnight on the 4th.
            Calendar sixDaysAgo = (Calendar) today.clone();
            sixDaysAgo.add(Calendar.DAY_OF_YEAR, -6);
            if (date.after(sixDaysAgo)) {
                // display Day-Of-Week
                formatted = DateFormat.format("E", date.getTime()).toString() + " " +
                        DateFormat.getTimeFormat(context).format(date.getTime());

            } else {
                Calendar startOfYear = Calendar.getInstance();
                // Set to 23:59 on the last day of the previous year; seconds keep their current
                // value and milliseconds are not cleared, so an item at exactly 23:59 that day may
                // fall either way.
                startOfYear.set(today.get(Calendar.YEAR)-1, Calendar.DECEMBER, 31, 23, 59);
                if(date.after(startOfYear)) {
                    //display Month-Day
                    formatted = DateFormat.format("MMM dd", date.getTime()).toString();
                } else {
                    // display numerical
                    formatted = DateFormat.getDateFormat(context).format(date.getTime());
                }
            }
        }

        return String.format(context.getString(R.string.time_format), formatted);
    }


    /**
     * Format the provided timestamp for display in calls and voicemail screens.
     *
     * If the timestamp is after today, it displays as a time.
     * If the timestamp is within the last week, it displays as a Day-Of-Week and time.
     * If the timestamp is older than last week, it displays as a Month-Day.
     * If the timestamp is older than last year, it displays as a numeric date.
     *
     * @param dateMS The timestamp to format.
     * @param fileSize Not used.
     * @param context Needed to access the app resources and system settings (preference)
     */
    public static String formatLongDateString(long dateMS, long fileSize, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMS);

        Calendar today = calendarToday.get();
        Calendar sixDaysAgo = (Calendar) today.clone();
        sixDaysAgo.add(Calendar.DAY_OF_YEAR, -6);
        Calendar startOfYear = Calendar.getInstance();
        startOfYear.set(today.get(Calendar.YEAR)-1, Calendar.DECEMBER, 31, 23, 59);
        String formatted;

        if(date.after(today)) {
            // today: time only
            formatted = DateFormat.getTimeFormat(context).format(date.getTime());

        } else if(date.before(today) && date.after(sixDaysAgo)) {
            //display Day-Of-Week
            formatted = DateFormat.format("EEEE",date.getTime()).toString() +
                    ", " +
                    DateFormat.getTimeFormat(context).format(date.getTime());

        }else if(date.before(sixDaysAgo) && date.after(startOfYear)) {
            //display Month-Day
            formatted = DateFormat.format("MMM dd",date.getTime()).toString();

        }else{
            // display numerical Month-Day-Year
            formatted = DateFormat.getDateFormat(context).format(date.getTime());
        }

        return String.format(context.getString(R.string.time_format), formatted);
    }


    /**
     * Format the provided timestamp for display in calls and voicemail screens.
     *
     * If the timestamp is after today, it displays as a time.
     * If the timestamp is within the last week, it displays as a Day-Of-Week.
     * If the timestamp is older than last week, it displays as a Month-Day.
     * If the timestamp is older than last year, it displays as Month-Day-Year.
     *
     * @param dateMS The timestamp to format.
     * @param fileSize Not used.
     * @param context Needed to access the app resources and system settings (preference)
     */
    public static String formatDateStringInSMV(long dateMS, long fileSize, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMS);

        Calendar today = calendarToday.get();

        String formatted;
        if (date.after(today)) {
            // today: time only
            formatted = DateFormat.getTimeFormat(context).format(date.getTime());
        } else {
            Calendar sixDaysAgo = (Calendar) today.clone();
            sixDaysAgo.add(Calendar.DAY_OF_YEAR, -6);
            if (date.after(sixDaysAgo)) {
                // display Day-Of-Week
                formatted = DateFormat.format("E", date.getTime()).toString();

            } else {
                Calendar startOfYear = Calendar.getInstance();
                startOfYear.set(today.get(Calendar.YEAR)-1, Calendar.DECEMBER, 31, 23, 59);
                if(date.after(startOfYear)) {
                    //display Month-Day
                    formatted = DateFormat.format("MMM dd", date.getTime()).toString();
                } else {
                    // display Month-Day-Year
                    formatted = DateFormat.format("MMM dd yyyy", date.getTime()).toString();
                }
            }
        }

        return String.format(context.getString(R.string.time_format), formatted);
    }

    /**
     * Returns an empty string for today, since the date part already shows the time; older items
     * all show only the time.
     */
    public static String formatTimeStringInSMV(long dateMS, long fileSize, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMS);

        Calendar today = calendarToday.get();

        String formatted;
        if (date.after(today)) {
            // today: no separate time
            return "";
        } else {
            Calendar sixDaysAgo = (Calendar) today.clone();
            sixDaysAgo.add(Calendar.DAY_OF_YEAR, -6);
            if (date.after(sixDaysAgo)) {
                // display time
                formatted = DateFormat.getTimeFormat(context).format(date.getTime());
                return String.format(context.getString(R.string.time_format), formatted);

            } else {
                Calendar startOfYear = Calendar.getInstance();
                startOfYear.set(today.get(Calendar.YEAR)-1, Calendar.DECEMBER, 31, 23, 59);
                if(date.after(startOfYear)) {
                    // display time
                    formatted = DateFormat.getTimeFormat(context).format(date.getTime());
                    return String.format(context.getString(R.string.time_format), formatted);
                } else {
                    // display time
                    formatted = DateFormat.getTimeFormat(context).format(date.getTime());
                    return String.format(context.getString(R.string.time_format), formatted);
                }
            }
        }

    }


    /**
     * Format the provided timestamp for display in calls and voicemail screens.
     *
     * If the timestamp is after today, it displays as a time.
     * If the timestamp is within the last week, it displays as a Day-Of-Week and time.
     * If the timestamp is older than last week, it displays as a Month-Day and time.
     * If the timestamp is older than last year, it displays as a numeric date and time.
     *
     * @param dateMS The timestamp to format.
     * @param fileSize Not used.
     * @param context Needed to access the app resources and system settings (preference)
     */
    public static String formatLongDateStringInSMV(long dateMS, long fileSize, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMS);

        Calendar today = calendarToday.get();
        Calendar sixDaysAgo = (Calendar) today.clone();
        sixDaysAgo.add(Calendar.DAY_OF_YEAR, -6);
        Calendar startOfYear = Calendar.getInstance();
        startOfYear.set(today.get(Calendar.YEAR)-1, Calendar.DECEMBER, 31, 23, 59);
        String formatted;

        if(date.after(today)) {
            // today: time only
            formatted = DateFormat.getTimeFormat(context).format(date.getTime());

        } else if(date.before(today) && date.after(sixDaysAgo)) {
            //display Day-Of-Week
            formatted = DateFormat.format("EEEE", date.getTime()).toString() +
                    ", " +
                    DateFormat.getTimeFormat(context).format(date.getTime());

        }else if(date.before(sixDaysAgo) && date.after(startOfYear)) {
            //display Month-Day
            formatted = DateFormat.format("MMM dd", date.getTime()).toString() +
                    ", " + DateFormat.getTimeFormat(context).format(date.getTime());
       }else{
            // display numerical Month-Day-Year
            formatted = DateFormat.getDateFormat(context).format(date.getTime()) + ", " +
                    DateFormat.getTimeFormat(context).format(date.getTime());
        }

        return String.format(context.getString(R.string.time_format), formatted);
    }


    /**
     * Format the provided timestamp in a Long Date and Time format to use in the Details screen.
     */
    public static CharSequence formatLongDate(final long timestamp,
                                              final Context context) {
        final Date date = new Date(timestamp);
        return DateFormat.getLongDateFormat(context).format(date)
                + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Format the provided timestamp for display in calls and voicemail screens.
     *
     * @param dateMS The timestamp to format.
     * @param context Needed to access the app resources and system settings (preference)
     */
    public static String formatDateString(long dateMS, Context context) {
        // The file size is ignored by the three-argument form, so 10 has no effect.
        return formatDateString(dateMS, 10, context);
    }


    /**
     * Create a pretty string in the format of HH:MM:SS for the given seconds
     *
     * @param context Used to format the string with localized content.
     * @param secs The number of seconds to convert to a string.
     * @return the pretty formatted string of the seconds passed in
     */
    public static String makeTimeString(Context context, long secs) {
        String durationFormat = context.getString(R.string.duration_format);

		/*
		 * Provide multiple arguments so the format can be changed easily
		 * by modifying the xml.
		 */
        StringBuilder sFormatBuilder = new StringBuilder();
        // A new formatter per call means nothing is shared between threads.
        Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
        final Object[] sTimeArgs = new Object[5];


        sFormatBuilder.setLength(0);

        // The format string chooses which values to use: total hours, total minutes, minutes
        // within the hour, total seconds and seconds within the minute. For 3725 s they are 1, 62,
        // 2, 3725 and 5.
        sTimeArgs[0] = secs / 3600;
        sTimeArgs[1] = secs / 60;
        sTimeArgs[2] = (secs / 60) % 60;
        sTimeArgs[3] = secs;
        sTimeArgs[4] = secs % 60;

        String result = sFormatter.format(durationFormat, sTimeArgs).toString();
        sFormatter.close();
        return result;
    }


    /**
     * Simple utility to check if the last server update is within one month of 'today'.
     *
     * @return false if the timestamp is not positive or is older than one month.
     */
    public static boolean isWithinRangeOfLastUpdate(Context context, long lastServerUpdate) {
        boolean withinRange = false;

        if (lastServerUpdate > 0) {

            Calendar today = calendarToday.get();

            // check of the server timestamp is within last month
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastServerUpdate);
            // One calendar month is added to the update time, so an update on 31 January stays in
            // range until 28 or 29 February, not for a fixed number of days.
            cal.add(Calendar.MONTH, 1);
            withinRange = today.before(cal);
        }

        return withinRange;
    }


    //
    // CALENDAR HELPERS
    //

    public static class Today {
        /**
         * A new Calendar is built on each call so callers may change it; milliseconds are not
         * cleared, so the result is midnight plus up to 999 ms.
         */
        public Calendar get() {
            Calendar calendarToday = Calendar.getInstance();
            // reset the time stamp component to 00:00:00
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            return calendarToday;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it, even when a read fails; a null stream
     * gives an empty string.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        if (is != null) {
            StringBuilder builder = new StringBuilder();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return builder.toString();
        } else {
            return "";
        }
    }
}
