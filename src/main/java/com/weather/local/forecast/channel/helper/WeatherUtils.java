/*
 * Static helpers used across screens, widgets and services. They convert the API's imperial and
 * epoch units into the user's units and pick drawables and localized labels from resource arrays.
 * They also format dates in a place's time zone and build the "lat,lng" and search keys that
 * ApplicationModules uses. Others encode requests, decode Base64 answers and redraw the widget
 * providers. Settings are read through PreferenceHelper or com.utility.SharedPreference on every
 * call rather than cached, so a change applies from the next call; the only mutable state is the
 * progress dialog field shared by showMessage and dismissProgress.
 */
package com.weather.local.forecast.channel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.Pressure;
import com.weather.local.forecast.channel.models.WindSpeed;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.LockScreen;
import com.weather.local.forecast.channel.widgets.WidgetDataManager;
import com.weather.local.forecast.channel.widgets.WidgetProvider_4x2;
import com.weather.local.forecast.channel.widgets.WidgetProvider_4x3;
import com.weather.local.forecast.channel.widgets.WidgetProvider_5x1;
import com.weather.local.forecast.channel.widgets.WidgetProvider_5x2;
import com.weather.local.forecast.channel.widgets.WidgetProvider_5x3;
import com.weather.local.forecast.channel.widgets.base.BaseWidgetProvider;
import com.weather.local.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x4;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Unit conversions, labels, icons and small app-wide actions. The forecast arrives in °F, mph,
 * inches per hour, hPa and epoch seconds; the user's units are applied here.
 */
public class WeatherUtils {

    /**
     * The provider classes updateWidgets refreshes; a provider not listed here is not redrawn by
     * it.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_4x2.class, WidgetProvider_4x3.class,
            WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class, WidgetProvider_4x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x4.class};

    /**
     * Static and shared across screens; it holds the dialog, and so its context, until
     * dismissProgress clears it.
     */
    private static ProgressDialog progressDialog;

    // Temperature, wind, pressure, precipitation

    public static double fahrenheitToCelsius(double fahrenheit) {
        // E.g. 212 °F gives 180 * 5 / 9 = 100 °C, and 32 °F gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static boolean isFahrenheit(Context context) {
        // The flag is stored as the text "true" or "false". An unset key gives null, which
        // parseBoolean reads as false, so Celsius is the default.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static String formatTemperature(long temperature) {
        // Expects an already rounded value; no unit sign is added.
        return String.valueOf(temperature);
    }

    public static double toKmh(double mph) {
        // 1 mile is exactly 1.609344 km, so 10 mph is 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        // 10 mph is 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        // 10 mph is about 8.69 knots.
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        // 5280 feet per mile over 3600 seconds per hour, so 10 mph is about 14.67 ft/s.
        return mph * 5280 / 3600;
    }

    /** The speed in the stored wind unit with its label. */
    public static String formatWindSpeed(Context context, double mph) {
        return BaseWidgetProvider.formatWindSpeed(context, mph);
    }

    public static String formatUnit(Context context, WindSpeed unit) {
        // A switch on a null enum throws NullPointerException; Kmh, Ms, Knot and Fts have their
        // own labels and any other constant gets the miles label.
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String formatUnit(Context context, Pressure unit) {
        // Any constant other than mmHg, inHg and hPa is labelled mbar, which equals hPa
        // numerically.
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String formatUnit(Context context, Precipitation unit) {
        // Any value other than in, null included, shows millimetres.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /** The 16-point compass direction the wind comes from. */
    public static String getWindDirection(double bearing, Context context) {
        String[] points = context.getResources().getStringArray(R.array.wind_directions);
        // Normalizes the bearing into 0..360 first so negative bearings work, then rounds to the
        // nearest 22.5° sector. E.g. 350° gives round(15.56) = 16, which % 16 folds to index 0,
        // the same point as 0°; -10° normalizes to 350 and lands there too.
        return points[(int) Math.round(((bearing % 360) + 360) % 360 / 22.5) % 16];
    }

    public static double toMmHg(double hPa) {
        // 1013 hPa is about 759.8 mmHg.
        return hPa * 0.750062;
    }

    public static double toInHg(double hPa) {
        // 1013 hPa is about 29.91 inHg.
        return hPa * 0.0295300;
    }

    public static double toMillimeters(double inches) {
        // 0.1 in is 2.54 mm.
        return inches * 25.4;
    }

    /** True when there is no precipitation type to show (null, blank or "none"). */
    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // The context is not read; "None" and " none " count as empty too.
        return precipType == null || precipType.trim().isEmpty() || precipType.trim().equalsIgnoreCase("none");
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        if (isPrecipTypeEmpty(context, precipType)) {
            return "";
        }
        // Lower-cased with the root locale so a Turkish dotted or dotless i can't break the match;
        // unknown types are returned in their original spelling.
        switch (precipType.trim().toLowerCase(Locale.ROOT)) {
            case "rain":
                return context.getString(R.string.precip_rain);
            case "snow":
                return context.getString(R.string.precip_snow);
            case "sleet":
                return context.getString(R.string.precip_sleet);
            default:
                return precipType;
        }
    }

    public static int getPrecipIcon(String precipType) {
        // isRainType doesn't read its context, so null is passed.
        return isRainType(null, precipType) ? R.drawable.ic_rain_probability : R.drawable.ic_snow_probability;
    }

    /** Everything but snow takes the rain art, null included. */
    public static boolean isRainType(Context context, String precipType) {
        return !"snow".equalsIgnoreCase(precipType);
    }

    // UV, moon, icons, summaries

    public static String getUvIndexLevel(Context context, double uvIndex) {
        String[] levels = context.getResources().getStringArray(R.array.uv_levels);
        // UV scale thresholds: below 3 is index 0, 3 to under 6 is 1, 6 to under 8 is 2, 8 to
        // under 11 is 3, and 11 or more is 4. uv_levels must have at least five entries.
        return levels[uvIndex < 3 ? 0 : uvIndex < 6 ? 1 : uvIndex < 8 ? 2 : uvIndex < 11 ? 3 : 4];
    }

    private static int moonPhaseIndex(double phase) {
        // Scales the phase fraction to eight slots, rounding to the nearest one. E.g. 0.5 gives 4,
        // and 0.95 rounds to 8 and wraps to 0. The double modulo keeps negative phases in 0..7:
        // -0.1 rounds to -1, then (-1 + 8) % 8 = 7.
        return (int) (Math.round(phase * 8) % 8 + 8) % 8;
    }

    public static String getMoonPhaseName(double phase, Context context) {
        return context.getResources().getStringArray(R.array.moon_phases)[moonPhaseIndex(phase)];
    }

    public static int getMoonPhaseIcon(double phase) {
        // Ordered from new moon through full (index 4) to waning crescent, matching
        // moonPhaseIndex.
        int[] icons = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent, R.drawable.ic_moon_first_quarter,
                R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full, R.drawable.ic_moon_waning_gibbous,
                R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
        return icons[moonPhaseIndex(phase)];
    }

    /** The drawable for an API icon code; unknown or empty codes give the cloudy icon. */
    public static int getWeatherIcon(String icon) {
        // Switching on a null String would throw, hence the early return.
        if (icon == null) {
            return R.drawable.ic_cloudy_max;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day_max;
            case "clear-night":
                return R.drawable.ic_clear_night_max;
            case "rain":
            // Hail and thunderstorm share the rain art, as tornado shares the wind art below.
            case "hail":
            case "thunderstorm":
                return R.drawable.ic_rain_max;
            case "snow":
                return R.drawable.ic_snow_max;
            case "sleet":
                return R.drawable.ic_sleet_max;
            case "wind":
            case "tornado":
                return R.drawable.ic_wind_max;
            case "fog":
                return R.drawable.ic_fog_max;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day_max;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night_max;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    public static int getWeatherIcon(String summary, String icon) {
        return BaseWidgetProvider.getWeatherIcon(summary, icon);
    }

    public static int getBackgroundRes(String icon) {
        return IconUtils.getBackgroundResource(icon);
    }

    /** Summaries come in English; no translations are shipped, so the text is shown as given. */
    public static String translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    public static boolean hasText(TextView textView) {
        return !TextUtils.isEmpty(textView.getText());
    }

    // Dates and times

    public static boolean is12HourFormat(Context context) {
        // Stored as text like the Fahrenheit flag; unset means the 24-hour clock.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /** Formats in the device's time zone. */
    public static String formatTime(long millis, String pattern) {
        return UtilsLib.getDateTime(millis, pattern);
    }

    /** Formats in a named time zone; an unknown id gives GMT, null the device's zone. */
    public static String formatTime(long millis, String timeZoneId, String pattern) {
        // Takes epoch milliseconds, unlike getDayName and formatDay, which take seconds.
        return DateTimeFormat.forPattern(pattern).print(new DateTime(millis, zoneOf(timeZoneId)));
    }

    public static String getDayName(long epochSeconds, String timeZoneId, Context context) {
        // The configuration's first locale, so the weekday follows the app's language;
        // Configuration.getLocales needs API 24 or newer.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Seconds are multiplied by 1000L in long arithmetic, e.g. 86,400 s becomes 86,400,000 ms
        // without int overflow.
        return DateTimeFormat.forPattern("EEEE").withLocale(locale).print(new DateTime(epochSeconds * 1000L, zoneOf(timeZoneId)));
    }

    private static DateTimeZone zoneOf(String timeZoneId) {
        // A null id means the device zone. Other ids go through java.util.TimeZone, which falls
        // back to GMT for unknown ids instead of throwing as DateTimeZone.forID would.
        return timeZoneId == null ? DateTimeZone.getDefault() : DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
    }

    /** Weekday and the preferred date, in the named zone. */
    public static String formatDay(long epochSeconds, String timeZoneId, Context context) {
        // Weekday and date are formatted separately, so the weekday comes first whichever date
        // pattern is chosen.
        return getDayName(epochSeconds, timeZoneId, context) + ", "
                + DateUtils.formatInTimeZone(context, epochSeconds * 1000L, timeZoneId);
    }

    public static String getDateFormatPattern(Context context) {
        // The user's choice comes from com.utility.SharedPreference; empty or SYSTEM_DATE_FORMAT
        // means following the device.
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            // When the system date_format setting is empty, the medium date format of the device
            // locale supplies the pattern.
            pattern = Settings.System.getString(context.getContentResolver(), "date_format");
            if (TextUtils.isEmpty(pattern)) {
                pattern = ((SimpleDateFormat) DateFormat.getMediumDateFormat(context)).toPattern();
            }
        }
        return pattern;
    }

    /** The clock pattern of the 12/24-hour setting. */
    public static String getTimeFormat(Context context) {
        // hh gives 01 to 12 with an AM/PM marker; HH gives 00 to 23.
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    // Locations

    /** The "lat,lng" key of the weather cache and of the widgets' addresses. */
    public static String getAddressKey(double lat, double lng) {
        // Uses Java's double-to-string conversion, so 10.5 and 106 give "10.5,106.0"; every place
        // that compares keys must build them the same way.
        return lat + "," + lng;
    }

    public static Address getAddressById(Context context, String key) {
        // Walks the full address list, current place included, and returns the first entry whose
        // coordinates give the same key. Entries without geometry, such as the placeholder for an
        // unknown current place, are skipped.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && getAddressKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(key)) {
                return address;
            }
        }
        return null;
    }

    /** The key of a search text: trimmed, lower case, without accents. */
    public static String toKey(String query) {
        String key = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter and combining marks, and \p{M} removes
        // the marks, so "Zürich" becomes "zurich".
        return Normalizer.normalize(key, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Whether a detected place keeps its full address; no screen changes it, so it is off. */
    public static boolean isFullAddress(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    // Network and server protocol

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static String encodeParams(String params) {
        // Uses the URL-safe alphabet (- and _), no = padding and no line breaks, so the token can
        // go straight into a URL. E.g. two input bytes give a three-character token.
        return Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String encodeUrl(String text) {
        try {
            // Java always supports UTF-8, so the catch only satisfies the checked exception;
            // spaces become "+".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** The inverse of encodeParams; input that isn't URL-safe Base64 of UTF-8 text is returned as given. */
    public static String decodeResponse(String body) {
        if (body == null) {
            return null;
        }
        String token = body.trim();
        // Rejects text outside the URL-safe alphabet and lengths one over a multiple of four,
        // which no Base64 encoding produces. E.g. a JSON body starting with { is returned
        // untouched.
        if (!token.matches("[A-Za-z0-9_-]*={0,2}") || token.replace("=", "").length() % 4 == 1) {
            return body;
        }
        try {
            // A strict decoder reports malformed UTF-8 instead of replacing it, so text that
            // merely looks like Base64 also falls back to the body.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(Base64.decode(token, Base64.URL_SAFE))).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return body;
        }
    }

    public static WeatherEntity parseWeather(String json) {
        try {
            // Any RuntimeException thrown while parsing yields null.
            return JsonUtils.fromJson(json, WeatherEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String readAssetJson(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole asset into memory in 8 KiB chunks and decodes it as UTF-8 once at
            // the end, so a multi-byte character split across chunks stays intact.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // Widgets

    /** Redraws every placed widget of every provider. */
    public static void updateWidgets(Context context) {
        WidgetDataManager manager = new WidgetDataManager();
        for (Class provider : WIDGET_PROVIDERS) {
            manager.updateWidgetProvider(context, provider);
        }
    }

    public static void notifyHourlyListChanged(Context context, int appWidgetId) {
        // Makes the hourly list's RemoteViewsFactory reload through onDataSetChanged.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
    }

    public static void notifyDailyListChanged(Context context, int appWidgetId) {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /** Makes both list factories of the widget reload. */
    public static void updateWidget(Context context, int appWidgetId) {
        notifyHourlyListChanged(context, appWidgetId);
        notifyDailyListChanged(context, appWidgetId);
    }

    // Lock screen, permissions, services

    public static boolean canShowLockScreen(Context context) {
        // Before API 23 the overlay permission is granted at install, so only newer versions check
        // it.
        return Build.VERSION.SDK_INT < 23 || RuntimePermissions.checkOverlayPermission(context);
    }

    /** Request code 1102 is the one the activities' onActivityResult test. */
    public static void requestLockScreenPermission(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    public static void startLockScreen(Context context) {
        if (PreferenceHelper.isLockScreenEnable(context)) {
            // The service starts only when the user has turned the lock screen on; otherwise
            // nothing happens.
            context.startService(new Intent(context, LockScreen.class));
        }
    }

    /** Stops the overlay; the lock-screen setting stays as it is. */
    public static void disableLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices reports only the caller's own services on API 26 and newer, which
        // still covers checking this app's services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the package has a live task with an activity. */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists the calling app's own tasks.
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            // baseActivity can be null for a task with no activity left.
            if (info.baseActivity != null && packageName.equals(info.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    // Small UI helpers

    /** Shows the one app-wide progress dialog with the text, closing an earlier one. */
    public static void showMessage(Context context, String message) {
        // Closing first means only one dialog is ever tracked in the static field.
        dismissProgress();
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    public static void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        // Cleared even if dismiss threw, so the next showMessage starts fresh.
        progressDialog = null;
    }

    public static MaterialDialog createMaterialDialog(Activity activity) {
        // progress(true, 0) makes an indeterminate spinner; the dialog is built but not shown.
        return new MaterialDialog.Builder(activity).content(R.string.alert_loading_data).progress(true, 0).build();
    }

    /** Sets the view's width (and height when above 0) to a share of the screen in percent. */
    public static void resizeDialogView(Context context, View view, int widthPercent, int heightPercent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // Integer math truncates: on a 1080-pixel-wide screen, 90 percent gives 972.
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        // A height of 0 or less keeps the layout's own height.
        if (heightPercent > 0) {
            params.height = context.getResources().getDisplayMetrics().heightPixels * heightPercent / 100;
        }
        view.setLayoutParams(params);
    }

    public static void setBackgroundImage(Activity activity, int resId, ImageView imageView) {
        imageView.setImageResource(resId);
    }

    /** Leaving the foreground: the soft keyboard is hidden. */
    public static void setAppForeground(Activity activity, boolean foreground) {
        if (foreground || activity.getWindow() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token covers whichever view in the window holds focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /** A right-to-left layout starts horizontal lists from the end. */
    public static boolean shouldScrollToEnd(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Stores the unit defaults the settings screens show when nothing is stored yet. */
    public static void prepareFirstLaunch(Context context) {
        // Each unit is written only while empty, so a choice the user already made is kept; the
        // enum constant's toString is what gets stored.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", "").isEmpty()) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        }
        if (SharedPreference.getString(context, "PRESSURE_UNIT", "").isEmpty()) {
            SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        }
        if (SharedPreference.getString(context, "PRECIPITATION_UNIT", "").isEmpty()) {
            SharedPreference.setString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        }
    }
}
