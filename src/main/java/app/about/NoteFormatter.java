/*
 * Formats dates, times and weekday names in a chosen DateFormatStyle. Long and Medium map to their
 * own DateTimeUtils formatters, and every other style falls through to the short form. Also
 * provides a case-insensitive substring match over a note's title and content.
 */
package app.about;

import app.core.DateFormatStyle;

import app.notes.NoteCursor;

import app.util.DateTimeUtils;

import java.util.Calendar;

public abstract class NoteFormatter {
    /**
     * Both sides are lower-cased with the default locale, so "Milk" matches "mILK". A null title
     * or content throws instead of counting as a miss.
     */
    public static boolean matchesSearch(NoteCursor note, String formattedSearchString) {
        return note.getTitle().toLowerCase().contains(formattedSearchString.toLowerCase())
            || note.getContent().toLowerCase().contains(formattedSearchString.toLowerCase());
    }

    public static String formatDate(DateFormatStyle dateFormat, Calendar cal) {
        switch (dateFormat) {
            case Long: {
                return DateTimeUtils.formatLongDate(cal);
            }
            case Medium: {
                return DateTimeUtils.formatMediumDate(cal);
            }
            default: {
                return DateTimeUtils.formatShortDate(cal);
            }
        }
    }

    public static String formatDateTime(DateFormatStyle dateFormat, long timeInMillis) {
        String timeString = DateTimeUtils.formatTime(timeInMillis);
        String dateString;
        switch (dateFormat) {
            case Long: {
                dateString = DateTimeUtils.formatLongDate(timeInMillis);
                break;
            }
            case Medium: {
                dateString = DateTimeUtils.formatMediumDate(timeInMillis);
                break;
            }
            default: {
                dateString = DateTimeUtils.formatShortDate(timeInMillis);
                break;
            }
        }
        // A comma is inserted only when the date has no comma and ends in a digit. So a date like
        // "3/14/24" gives "3/14/24, 10:30", while "Mar 14, 2024" gives "Mar 14, 2024 10:30". An
        // empty dateString would throw at charAt.
        if (dateString.indexOf(",") == -1 && Character.isDigit(dateString.charAt(dateString.length() - 1))) {
            return String.format("%s, %s", dateString, timeString);
        }
        return String.format("%s %s", dateString, timeString);
    }

    public static String formatDateTime(DateFormatStyle dateFormat, Calendar cal) {
        return formatDateTime(dateFormat, cal.getTimeInMillis());
    }

    /**
     * Only Long uses the full weekday name. Every other style gets the short name, followed by ",
     * " and the time.
     */
    public static String formatDayAndTime(DateFormatStyle dateFormat, Calendar cal) {
        String dayString;
        switch (dateFormat) {
            case Long: {
                dayString = DateTimeUtils.dayOfWeekName(cal);
                break;
            }
            default: {
                dayString = DateTimeUtils.shortDayName(cal);
                break;
            }
        }
        return dayString + ", " + DateTimeUtils.formatTime(cal);
    }

    /**
     * Uses the same style mapping as formatDayAndTime but returns the weekday name alone, with no
     * time.
     */
    public static String formatDay(DateFormatStyle dateFormat, Calendar cal) {
        String dayString;
        switch (dateFormat) {
            case Long: {
                dayString = DateTimeUtils.dayOfWeekName(cal);
                break;
            }
            default: {
                dayString = DateTimeUtils.shortDayName(cal);
                break;
            }
        }
        return dayString;
    }
}
