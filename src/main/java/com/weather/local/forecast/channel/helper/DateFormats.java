package com.weather.local.forecast.channel.helper;

/**
 * The date patterns the user can pick. Only d/M/y letters and literal separators, so each reads
 * the same in SimpleDateFormat and in Joda; callers add the weekday themselves.
 */
public class DateFormats {
    public static final String[] PATTERNS = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy",
            "MM-dd-yyyy", "yyyy-MM-dd", "dd.MM.yyyy", "MMM dd, yyyy", "dd MMM yyyy", "MMM d, yyyy", "d MMM yyyy"};
    public static final String[] formats = PATTERNS;
}
