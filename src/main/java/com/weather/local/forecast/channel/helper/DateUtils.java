/*
 * Turns epoch milliseconds into display strings in one of three zones: a fixed offset in
 * milliseconds, the device default zone, or a named time-zone id. Several methods honor a stored
 * "DATE_FORMAT" preference. An empty value or "SYSTEM_DATE_FORMAT" defers to the system
 * "date_format" setting, then to the locale's medium date format; any other value is used as a
 * Joda pattern. The remaining methods take a Joda pattern or the medium date style, with the
 * configuration's locale where one is read. Every method logs its exceptions and returns an empty
 * string, so callers get "" on a bad pattern or offset.
 */
package com.weather.local.forecast.channel.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
    /**
     * Builds a fixed-offset zone from the millisecond offset and prints the instant with the Joda
     * pattern. Example: time 0, offset 3600000 and pattern "HH:mm" give "01:00". An offset beyond
     * Joda's ±23:59:59.999 limit, or a malformed pattern, is caught and yields "".
     */
    public static String formatWithOffset(long timeInMls, int dateOffsetInMls, String pattern) {
        String formattedDateTime = "";
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern);
            DateTimeZone localTimeZone = DateTimeZone.forOffsetMillis(dateOffsetInMls);
            DateTime dateTime = new DateTime(timeInMls, localTimeZone);
            formattedDateTime = dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return formattedDateTime;
    }

    /**
     * Same as formatWithOffset, with the current clock time as the instant.
     */
    public static String formatNow(int dateOffsetInMls, String pattern) {
        String formattedDateTime = "";
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern);
            DateTimeZone localTimeZone = DateTimeZone.forOffsetMillis(dateOffsetInMls);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), localTimeZone);
            formattedDateTime = dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return formattedDateTime;
    }

    public static String formatWithPreferencesAndOffset(Context context, long timeInMls, int dateOffsetInMls) {
        String formattedDateTime;
        try {
            DateTimeZone localTimeZone = DateTimeZone.forOffsetMillis(dateOffsetInMls);
            DateTime dateTime = new DateTime(timeInMls, localTimeZone);

            String dateFormat;
            dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                // The system setting may be null or empty; that case falls through to the locale's
                // medium date format.
                dateFormat = Settings.System.getString(context.getContentResolver(), "date_format");
                java.text.DateFormat sdf;
                if (TextUtils.isEmpty(dateFormat)) {
                    sdf = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    sdf = new SimpleDateFormat(dateFormat);
                }
                // The java.text formatter must be given the offset zone explicitly. Without it,
                // the formatter prints in the device default zone and disagrees with the Joda
                // branch.
                sdf.setTimeZone(localTimeZone.toTimeZone());

                formattedDateTime = sdf.format(dateTime.getMillis()).trim();

            } else {
                // The stored value is read as a Joda pattern, whose letters differ in places from
                // SimpleDateFormat's. An invalid pattern lands in the catch and yields "".
                DateTimeFormatter dtf = DateTimeFormat.forPattern(dateFormat);
                formattedDateTime = dtf.print(dateTime);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            formattedDateTime = "";
        }
        return formattedDateTime;
    }

    /**
     * Same branching as formatWithPreferencesAndOffset, but in the device default zone. The
     * system-format branch sets no zone on its formatter, so it also prints in the default zone.
     */
    public static String formatWithPreferences(Context context, long timeInMls) {
        String formattedDateTime = "";
        try {
            DateTimeZone localTimeZone = DateTimeZone.getDefault();
            DateTime dateTime = new DateTime(timeInMls, localTimeZone);

            String dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                dateFormat = Settings.System.getString(context.getContentResolver(), "date_format");
                java.text.DateFormat sdf;
                if (TextUtils.isEmpty(dateFormat)) {
                    sdf = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    sdf = new SimpleDateFormat(dateFormat);
                }

                formattedDateTime = sdf.format(dateTime.getMillis()).trim();

            } else {
                DateTimeFormatter dtf = DateTimeFormat.forPattern(dateFormat);
                formattedDateTime = dtf.print(dateTime);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return formattedDateTime;
    }

    /**
     * Prefixes the short weekday unless the preferred date string already starts with it. Example:
     * "Mon" with "Mon, Jan 5, 2015" leaves the date unchanged, while "Jan 5, 2015" becomes "Mon,
     * Jan 5, 2015". If the weekday comes back empty, startsWith("") is true and no prefix is
     * added.
     */
    public static String formatDateWithDay(Context context, int dateOffsetInMls) {
        StringBuilder result = new StringBuilder();
        String dayOfWeek = formatWithOffset(System.currentTimeMillis(), dateOffsetInMls, "EEE");
        String dayOfMonth = formatWithPreferencesAndOffset(context, System.currentTimeMillis(), dateOffsetInMls);
        if (!dayOfMonth.startsWith(dayOfWeek)) {
            result.append(dayOfWeek);
            result.append(", ");
        }
        result.append(dayOfMonth);

        return result.toString().trim();
    }

    /**
     * Like formatWithOffset, but month and weekday names come from the context's configuration
     * locale.
     */
    public static String formatLocalized(long timeInMls, int dateOffsetInMls, String format, Context context) {
        String formattedDateTime;
        try {
            Locale locale;
            // From API 24 the configuration holds a locale list whose first entry is the primary
            // one; older releases expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            DateTimeFormatter dtf = DateTimeFormat.forPattern(format).withLocale(locale);
            DateTimeZone localTimeZone = DateTimeZone.forOffsetMillis(dateOffsetInMls);
            DateTime dateTime = new DateTime(timeInMls, localTimeZone);
            formattedDateTime = dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
        return formattedDateTime;
    }

    /**
     * Prints today's date in Joda's medium date style for the configuration locale; "M-" means
     * medium date with no time part. The instant is a bare long, so print uses the device default
     * zone.
     */
    public static String formatCurrentDate(Context context) {
        String formattedDateTime;
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            long millis = Calendar.getInstance().getTime().getTime();
            DateTimeFormatter dtf = DateTimeFormat.forStyle("M-").withLocale(locale);
            formattedDateTime = dtf.print(millis);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
        return formattedDateTime;
    }

    /**
     * Same as formatCurrentDate, but with a caller-supplied pattern; an invalid pattern gives "".
     */
    public static String formatCurrentPattern(Context context, String pattern) {
        String formattedDateTime;
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            long millis = Calendar.getInstance().getTime().getTime();
            DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern).withLocale(locale);
            formattedDateTime = dtf.print(millis);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
        return formattedDateTime;
    }

    /**
     * Medium-style date for the given instant, in the fixed offset zone rather than the default
     * one.
     */
    public static String formatStyled(long timeInMls, int dateOffsetInMls,  Context context) {
        String formattedDateTime;
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            DateTimeZone localTimeZone = DateTimeZone.forOffsetMillis(dateOffsetInMls);
            DateTime dateTime = new DateTime(timeInMls, localTimeZone);
            DateTimeFormatter dtf = DateTimeFormat.forStyle("M-").withLocale(locale);
            formattedDateTime = dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
        return formattedDateTime;
    }

    /**
     * Preference-driven like formatWithPreferencesAndOffset, but the zone comes from a time-zone
     * id. TimeZone.getTimeZone returns GMT for an id it does not recognize, so a bad id prints GMT
     * time instead of failing.
     */
    public static String formatInTimeZone(Context context, long timeInMls, String timeZoneId) {
        String formattedDateTime = "";
        try {
            DateTimeZone localTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
            DateTime dateTime = new DateTime(timeInMls, localTimeZone);

            String dateFormat;
            dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                dateFormat = Settings.System.getString(context.getContentResolver(), "date_format");
                java.text.DateFormat sdf;
                if (TextUtils.isEmpty(dateFormat)) {
                    sdf = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    sdf = new SimpleDateFormat(dateFormat);
                }
                sdf.setTimeZone(localTimeZone.toTimeZone());

                formattedDateTime = sdf.format(dateTime.getMillis()).trim();

            } else {
                DateTimeFormatter dtf = DateTimeFormat.forPattern(dateFormat);
                formattedDateTime = dtf.print(dateTime);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return formattedDateTime;
    }
}
