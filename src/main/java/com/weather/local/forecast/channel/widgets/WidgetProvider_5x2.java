/*
 * Builds and pushes the views for a 5x2 home-screen weather widget. updateWidget picks a layout
 * and resolves the address stored for the widget. With no address it pushes a placeholder layout;
 * otherwise it starts a WeatherLoadTask, which loads weather for the address's coordinate key in
 * the background and passes the result to populateViews on the main thread. populateViews fills in
 * time, date, temperatures, precipitation, wind and sun times, wires the click intents, and pushes
 * the views once at the end. The inherited fields pager, timeFormat, temperatureUnit and
 * addressCount are read throughout, and loadTask is this instance's only state of its own.
 */
package com.weather.local.forecast.channel.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.activities.SettingActivity;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.IconUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x2 extends BaseWidgetProvider {
    /**
     * Holds the most recent load started by this provider instance. There is one slot for all
     * widget ids, so a load for a different widget replaces the reference without being cancelled.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Returns this provider's own class to the base provider.
     */
    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x2.class;
    }

    /**
     * The size checks run in order and the first match wins, so a context that passes
     * fitsFullForecast gets the note8 layout even if later checks would also pass. The plain 5x2
     * layout is used only when all three fail.
     */
    public int getLayoutId(Context context) {
        return fitsFullForecast(context) ? R.layout.view_widget_5x2_note8 :
                fitsHourlyList(context) ? R.layout.view_widget_5x2_s8 :
                        fitsDailyList(context) ? R.layout.view_widget_5x2_hl :
                                R.layout.view_widget_5x2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited pager is created on first use because updateWidget can run before anything
        // else has set it.
        if (pager == null) {
            pager = new WidgetDataManager();
        }
        // Each widget id stores a position into the address list. resolveAddress turns that
        // position into an Address and returns null when none can be found.
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address addr = pager.resolveAddress(context, addressPosition, appWidgetId);
        // Built before the branch but used only when an address exists; the fallback path builds
        // its own 4x2 views.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (addr == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
        } else {
            // The same lat/lng key is later used to load weather and to check
            // WidgetStore.pendingAddressKeys, so both lookups refer to the same location.
            String addrKey = WeatherUtils.getAddressKey(addr.getGeometry().getLocation().getLat(),
                    addr.getGeometry().getLocation().getLng());

            // The last load is kept per provider instance and cancelled only by a newer load of
            // the same widget. A cancelled AsyncTask goes to onCancelled instead of onPostExecute,
            // so the views it was given are never pushed.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) loadTask.cancel(true);
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, addr, addrKey);
            // The string argument is ignored by doInBackground. With the default serial executor,
            // loads for several widgets run one after another.
            loadTask.execute("");
        }
    }

    /**
     * Captures everything populateViews needs, so the background result is applied to the same
     * widget id and RemoteViews that were current when the load began.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address addr;
        private String addrKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address addr, String addrKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.addr = addr;
            this.addrKey = addrKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs off the main thread. A null result is valid and makes populateViews show
            // placeholders and possibly request a refresh.
            return pager.loadWeatherData(context, addrKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // Runs on the main thread and only for tasks that were not cancelled.
            populateViews(context, appWidgetManager, appWidgetId, remoteViews, addr, addrKey, weather);
        }
    }

    /**
     * First writes a baseline (device clock, device-zone date, address, default background), then
     * overwrites it with location-specific values when weather is present, or with dashes when it
     * is null. Both paths end by setting click intents and pushing the views once.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews,
                               Address addr, String addrKey, WeatherEntity weather) {
        // Defaults to the device clock in 24-hour form with an empty marker. The 12h branch below
        // replaces both, for example 14:05 becomes "02:05" and "PM".
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, addr.getFormatted_address());

        remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));
        // Set only in the no-data branch when a refresh is actually started. It forces the spinner
        // on later, whatever WidgetStore.isRefreshing reports.
        boolean shouldRefresh = false;

        if (weather != null) {
            // Assumes the daily list has at least one entry. Sunrise, sunset and the max/min
            // temperatures all come from this first entry.
            DataDay currentDay = weather.getDaily().getData().get(0);
            int timezoneOffset = 0;
            try {
                // The offset string is in hours and is converted to milliseconds, for example
                // "5.5" gives 5.5 * 3600000 = 19800000. The time-zone lookup below then replaces
                // it, so the parsed value only matters as a guard: if parsing throws, the lookup
                // is skipped and the offset stays 0.
                timezoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000f);
                // The device's own zone is used for the current location, and the zone id from the
                // weather data for any other location. Daylight saving is added when it is in
                // effect now, so a zone with raw offset +1h and 1h DST savings gives 7200000 ms in
                // summer.
                if (addr.isCurrentAddress) {
                    int tzRawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        tzRawOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timezoneOffset != tzRawOffset) {
                        timezoneOffset = tzRawOffset;
                    }
                } else {
                    // TimeZone.getTimeZone falls back to GMT for an unknown id, which gives an
                    // offset of 0 here.
                    TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                    int tzRawOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        tzRawOffset += tz.getDSTSavings();
                    }
                    if (timezoneOffset != tzRawOffset) {
                        timezoneOffset = tzRawOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Replaces the device-zone date header with the date in the location's zone.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, weather.getTimezone()));
            // Humidity is a fraction and is shown as a percentage, so 0.63 becomes "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weather.getCurrently().getUvIndex()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, addr.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(weather.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_sunrise, DateUtils.formatWithOffset(currentDay.getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_sunset, DateUtils.formatWithOffset(currentDay.getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));

                remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(timezoneOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateUtils.formatNow(timezoneOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_sunrise, DateUtils.formatWithOffset(currentDay.getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_sunset, DateUtils.formatWithOffset(currentDay.getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));

                remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(timezoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            if (temperatureUnit.equals("C")) {
                // Source temperatures are in Fahrenheit, as the F branch shows them unconverted.
                // The value is rounded to a whole degree before conversion, then rounded again.
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                // The nested rounding still yields the nearest whole Fahrenheit degree, for
                // example 71.6 shows as "72".
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf((long) Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf((long) Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Clears any bitmap earlier set on this image view.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds text such as "(Rain) 40%" from type "rain" and probability "0.4", since
            // (int)(0.4 * 100) is 40. With no precipitation type only " 40%" is shown. A null
            // probability counts as "0", and an unparseable one shows 0.
            StringBuilder precipText = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weather.getCurrently().getPrecipType())) {
                precipText.append("(");
                precipText.append(WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType()));
                precipText.append(")");
            }
            try {
                precipText.append(" ");
                precipText.append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ?
                        "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipText.append(" 0");
            }
            precipText.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, precipText.toString());

            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed when online
            if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1000 * 60 * 30 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, addr, null);
            }
        } else {
            // Requests a refresh only if none is already pending for this coordinate key and the
            // device is online. This avoids starting duplicate refreshes on each update while
            // there is no data.
            if (!WidgetStore.pendingAddressKeys.contains(addrKey) && UtilsLib.isNetworkConnect(context)) {
                shouldRefresh = true;
                startRefreshService(context, addr, null);
            }

            // The address name is also blanked here, even though an address was resolved.
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_sunrise, "--");
            remoteViews.setTextViewText(R.id.tv_sunset, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // The action strings are joined to the package prefix with no separator, and whatever
        // receives these broadcasts must match the exact strings.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // A count of 0 or 1 hides both arrows, since there is nothing to page through.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // Exactly one of the static refresh icon and its animation is visible, depending on the
        // refresh state recorded for this widget id.
        if (WidgetStore.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh just started in the no-data branch shows the animation even if WidgetStore
        // does not yet report one.
        if (shouldRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals, which ignores extras. Otherwise FLAG_UPDATE_CURRENT with request
        // code 0 would make all widgets share one PendingIntent and its latest extras.
        intent.setAction(String.valueOf(appWidgetId));
        // This path passes the address text, while buildFallbackViews passes the widget id under
        // EXTRA_APPWIDGET_ID.
        intent.putExtra("KEY_LOCATION_WIDGET", addr.getFormatted_address());
        // NEW_TASK with CLEAR_TASK makes the settings screen open in a fresh task rather than on
        // top of an existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Returns, without pushing, a 4x2 layout with device date and time and dashes. The caller
     * pushes it. It has no arrow, refresh or precipitation wiring; its only click target opens
     * settings for this widget id.
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        // The date is the abbreviated weekday followed by the app's date pattern, in the device's
        // zone.
        remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " +
                WeatherUtils.getDateFormatPattern(context)));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            // Unlike the main layout, the 12h time and its AM/PM marker go into the same text view
            // here, and tv_widget_hour_type stays empty.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // The action again carries the widget id, for the same PendingIntent separation as in
        // populateViews.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }

    @Override
    public int getRowCount() {
        return 2;
    }
}
