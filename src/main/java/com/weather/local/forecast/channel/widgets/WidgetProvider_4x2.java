/*
 * Renders a two-row home-screen weather widget for one saved location, switching among four
 * layouts by available size. updateWidget resolves the widget's selected address, shows a
 * placeholder when none resolves, and otherwise starts a WeatherLoadTask that fetches weather off
 * the main thread and hands the result to bindWeatherViews on the main thread. bindWeatherViews
 * fills time, date, temperature, precipitation and humidity, may start a background refresh, wires
 * the navigation, refresh and settings click targets, and pushes the views to AppWidgetManager.
 * The unit, time format, address count and data manager are inherited fields shared with the base
 * provider.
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
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Widget provider for the 4x2 size; all weather rendering is done here, while size checks, refresh
 * service and action intents come from BaseWidgetProvider.
 */
public class WidgetProvider_4x2 extends BaseWidgetProvider {
    /**
     * One load task per provider instance: a new request replaces this reference even when the
     * previous task belongs to a different widget id, so only a same-widget task is ever
     * cancelled.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x2.class;
    }

    /**
     * Checks run from the largest layout down and the first that fits wins, so a size fitting both
     * the full forecast and the hourly list gets the note8 layout; when none fits the plain 4x2
     * layout is used.
     */
    public int getLayoutId(Context context) {
        return (fitsFullForecast(context))
                ? R.layout.view_widget_4x2_note8
                : (fitsHourlyList(context))
                ? R.layout.view_widget_4x2_s8
                : (fitsDailyList(context))
                ? R.layout.view_widget_4x2_hl
                : R.layout.view_widget_4x2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int
            widgetId) {
        // The data manager is created lazily, so it exists before the address lookup below and
        // before any load task calls loadWeatherData.
        if (pager == null) pager = new WidgetDataManager();
        // The stored position chooses which of the saved addresses this widget shows; next and
        // previous actions change it.
        int locationIndex = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = pager.resolveAddress(context, locationIndex, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                getLayoutId(context));
        // A null address means no location can be shown, so the simpler placeholder replaces the
        // whole widget and no load task starts.
        if (address == null) {
            RemoteViews placeholder = buildPlaceholderViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, placeholder);
        } else {
            // The latitude/longitude key names this location for the pending-refresh set checked
            // in bindWeatherViews and for the cached-weather lookup in the task.
            String location = WeatherUtils.getAddressKey(address.getGeometry().getLocation()
                    .getLat(), address.getGeometry().getLocation().getLng());
            if (weatherTask != null && weatherTask.widgetId == widgetId) {
                // cancel(true) keeps a superseded load of this widget from reaching onPostExecute,
                // so an older result can't overwrite the views built for the newer request.
                weatherTask.cancel(true);
            }
            // The RemoteViews is built before the task starts and handed to it, so the layout
            // chosen now is the one filled when the result arrives.
            weatherTask = new WeatherLoadTask(context, appWidgetManager, widgetId,
                    remoteViews, address, location);
            weatherTask.execute("");
        }
    }

    /**
     * Fills the views in two passes: device-time defaults first, then overwritten from
     * weatherEntity when it is present, so a null entity still shows a valid clock and date. Must
     * run on the main thread, which is why the task calls it from onPostExecute.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int
            widgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity
                                          weatherEntity) {
        // Set only when this call itself starts a refresh for missing data; it then forces the
        // spinning refresh icon on even if the refresh store has not marked the widget yet.
        boolean refreshing = false;
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System
                .currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12-hour mode the hour text is replaced and the AM/PM marker goes in its own view; in
        // 24-hour mode that view stays empty.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context,
                TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address
                .getFormatted_address());
        // An empty icon asks for the default background until a real condition icon is known.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));

        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The offset string is in hours and is turned into milliseconds, e.g. "5.5" gives
                // 5.5 × 3600 × 1000 = 19,800,000. If parsing throws, the offset stays 0 and the
                // clock shows the zero-offset time.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000);
                // For the device's current location the device time zone wins; for other locations
                // the zone named in the weather data wins. Either way the parsed value is replaced
                // whenever it differs, so the final offset is the zone's raw offset plus DST
                // savings when DST is in effect, e.g. a +1h zone in summer with one hour of
                // savings gives 7,200,000.
                if (address.isCurrentAddress) {
                    int timeZoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        timeZoneOffset += TimeZone.getDefault().getDSTSavings();
                    if (offset != timeZoneOffset)
                        offset = timeZoneOffset;
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int timeZoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        timeZoneOffset += timeZone.getDSTSavings();
                    if (offset != timeZoneOffset)
                        offset = timeZoneOffset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The date header is recomputed in the location's time zone, replacing the device-zone
            // header set above.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context,
                    weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(
                    offset, "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(
                        offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateUtils.formatNow(
                        offset, "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address
                    .getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils
                    .translateSummary(weatherEntity.getCurrently().getSummary(),
                            context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon
                    (weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently
                            ().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource
                    (weatherEntity.getCurrently().getIcon()));
            // Readings are in Fahrenheit; Celsius rounds the Fahrenheit value first, converts,
            // then rounds again. Daily max and min come from the first daily entry and are written
            // only when the layout has room for the daily list.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf
                        (Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity
                                .getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                if (fitsDailyList(context)) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round
                            (WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily
                                    ().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round
                            (WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily()
                                    .getData().get(0).getTemperatureMin())))));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round
                        (weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                if (fitsDailyList(context)) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round
                            (weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round
                            (weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
            }
            // A null bitmap clears any image left in this background view by an earlier update,
            // leaving the resource background set above.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds text such as "(Name) 50%": the bracketed precipitation name only when the
            // type is not empty, then the probability times 100 truncated to an int, so "0.5"
            // gives 50.
            StringBuilder precipitation = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently
                    ().getPrecipType())) {
                precipitation.append("(")
                        .append(WeatherUtils.getPrecipTypeName(context, weatherEntity
                                .getCurrently().getPrecipType())).append(")");
            }
            // A null probability is treated as "0", and an unparseable one falls back to " 0", so
            // the view always shows a number followed by "%".
            try {
                precipitation.append(" ").append((int) (Float.parseFloat(weatherEntity
                        .getCurrently().getPrecipProbability() == null ? "0" :
                        weatherEntity.getCurrently().getPrecipProbability()) * 100f));
            } catch (NumberFormatException ex) {
                precipitation.append(" 0");
            }
            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, precipitation
                    .append("%").toString());
            // Humidity is a fraction, e.g. 0.63 becomes Math.round(63.0) and shows "63%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round
                    (weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            // Data older than 30 minutes is refreshed when online
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // With no data, a refresh is started only when this location key is not already
            // waiting for a refresh and the device is online, which avoids starting duplicate
            // requests for the same place.
            if (!WidgetStore.pendingAddressKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                refreshing = true;
            }
            // Dashes mark every field that depends on weather data, so no stale values from an
            // earlier layout remain.
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Each action intent carries the widget id so the base provider knows which widget to move
        // or refresh.
        PendingIntent nextAddressPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_NEXT");
        PendingIntent previousAddressPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextAddressPending);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousAddressPending);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPending);
        // The animation view gets a separate action with a fixed request code, so a tap while the
        // spinner shows does not send the refresh action again.
        PendingIntent fake = createActionIntent(context, 11,
                "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fake);

        // Navigation arrows appear only when there are at least two addresses to cycle through;
        // zero or one hides them.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The stored refresh state decides whether the static refresh button or its animation is
        // shown.
        if (WidgetStore.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Runs after the stored-state check so a refresh started in this call overrides it.
        if (refreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent i = new Intent(context, SettingActivity.class);
        // Setting the widget id as the action makes each widget's intent distinct, because
        // PendingIntent matching ignores extras; without it FLAG_UPDATE_CURRENT would overwrite
        // one widget's location extra with another's.
        i.setAction(String.valueOf(widgetId));
        i.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pi);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Always uses the plain 4x2 layout whatever the size, shows the device date and time with
     * dashes for weather fields, and makes a tap open settings for this widget id.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        // In 12-hour mode the AM/PM marker is folded into the hour text, since this view leaves
        // the separate marker empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent i = new Intent(context, SettingActivity.class);
        i.setAction(String.valueOf(widgetId));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pi);
        return views;
    }

    /**
     * The row count is passed to base-class logic that relies on the widget's height.
     */
    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Holds everything needed to bind later, so the result is applied to the same widget, views
     * and address that started the load.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId,
                               RemoteViews remoteViews, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.location = location;
        }

        /**
         * Runs on a worker thread; the data manager returns the weather for the location key, or
         * null, which bindWeatherViews treats as missing data.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        /**
         * Runs on the main thread and is skipped once the task is cancelled, which is what keeps a
         * superseded load from updating the widget.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            deliverWeather(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return pager.loadWeatherData(context, location);
        }

        protected void deliverWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, widgetId, remoteViews, address,
                    location, weatherEntity);
        }
    }
}
