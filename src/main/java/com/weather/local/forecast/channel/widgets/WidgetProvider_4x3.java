/*
 * Renders a three-row weather widget for one saved location, including scrollable hourly and daily
 * lists. updateWidget resolves the widget's selected address; with none it shows a separate empty
 * layout, otherwise it starts a WeatherLoadTask whose background load feeds bindWeatherViews on
 * the main thread. bindWeatherViews fills current conditions, attaches list adapters, wires
 * navigation, refresh, list-item and settings click targets, and then pushes the views to
 * AppWidgetManager. Unit, time format, address count and the data manager are fields inherited
 * from the base provider.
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

import java.util.TimeZone;

/**
 * Widget provider for the 4x3 size; differs from the two-row provider in its list adapters,
 * list-item click templates and empty-state layout.
 */
public class WidgetProvider_4x3 extends BaseWidgetProvider {
    /**
     * A single reference per provider instance: starting a load for another widget replaces it
     * without cancelling that widget's earlier task.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x3.class;
    }

    /**
     * The first matching size check chooses the layout, largest first; the plain 4x3 layout is the
     * fallback when no list fits.
     */
    public int getLayoutId(Context context) {
        return (fitsFullForecast(context))
                ? R.layout.view_widget_4x3_note8
                : (fitsHourlyList(context))
                ? R.layout.view_widget_4x3_s8
                : (fitsDailyList(context))
                ? R.layout.view_widget_4x3_hl
                : R.layout.view_widget_4x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int
            widgetId) {
        // Created lazily so the address lookup and the task's weather load both have a data
        // manager to use.
        if (pager == null) pager = new WidgetDataManager();
        int locationIndex = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = pager.resolveAddress(context, locationIndex, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                getLayoutId(context));
        // Without an address the empty layout replaces the whole widget and no weather is loaded.
        if (address == null) {
            RemoteViews placeholder = buildPlaceholderViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, placeholder);
        } else {
            // Coordinates become the key used both to load cached weather and to check whether a
            // refresh is already pending for this place.
            String location = WeatherUtils.getAddressKey(address.getGeometry().getLocation()
                    .getLat(), address.getGeometry().getLocation().getLng());
            if (weatherTask != null && weatherTask.widgetId == widgetId) {
                // cancel(true) keeps a superseded load of this widget from reaching onPostExecute,
                // so an older result can't overwrite the newer request's views.
                weatherTask.cancel(true);
            }
            // The views are created before the task so the layout picked now is the one bound when
            // the load finishes.
            weatherTask = new WeatherLoadTask(context, appWidgetManager, widgetId,
                    remoteViews, address, location);
            weatherTask.execute("");
        }
    }

    /**
     * Sets device-time defaults first and overwrites them when weatherEntity is present, so a null
     * entity still shows a clock, date and address. Must run on the main thread.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int
            widgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity
                                          weatherEntity) {
        // True only when this call starts a refresh for missing data, so the spinner shows
        // straight away.
        boolean refreshing = false;
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System
                .currentTimeMillis(), "HH:mm"));

        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        // Twelve-hour mode splits the time into hour text and a separate AM/PM view; 24-hour mode
        // leaves that view empty.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context,
                TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address
                .getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The offset field is in hours and is scaled to milliseconds, e.g. "-4" gives
                // -14,400,000; a parse failure leaves 0. Unlike the two-row widget, this value is
                // used as is and not recomputed from a time zone.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The date header is redrawn in the location's own time zone, replacing the
            // device-zone header set earlier.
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

            // Max and min always come from the first daily entry, with no size check, so every 4x3
            // layout reads daily data. In Celsius each Fahrenheit value is rounded, converted and
            // rounded again.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round
                        (WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily()
                                .getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round
                        (WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily()
                                .getData().get(0).getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round
                        (WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently()
                                .getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round
                        (weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round
                        (weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round
                        (weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            // Clears any bitmap set on this background view earlier, leaving the condition
            // background resource in view.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds text like "(Name) 50%": the bracketed name only for a non-empty type, then
            // the probability times 100 truncated, with null counted as "0" and unparseable text
            // falling back to " 0".
            StringBuilder precipitation = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently
                    ().getPrecipType())) {
                precipitation.append("(")
                        .append(WeatherUtils.getPrecipTypeName(context, weatherEntity
                                .getCurrently().getPrecipType())).append(")");
            }
            try {
                precipitation.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently()
                        .getPrecipProbability() == null ? "0" : weatherEntity.getCurrently()
                        .getPrecipProbability()) * 100f));
            } catch (NumberFormatException ex) {
                precipitation.append(" 0");
            }
            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, precipitation
                    .append("%").toString());
            // Humidity is stored as a fraction, so 0.8 shows "80%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math
                    .round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");

            // Data older than 30 minutes is refreshed when online
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
            // List adapters are attached only when data exists; the lists are then asked to reload
            // for this widget id.
            bindRemoteAdapters(context, remoteViews, widgetId);
            WeatherUtils.updateWidget(context, widgetId);
        } else {
            // Starts a refresh only if this location key is not already pending and the device is
            // online, so repeated updates do not queue duplicate refreshes.
            if (!WidgetStore.pendingAddressKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                refreshing = true;
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));
            // The temperature is left blank here, where the two-row widget shows dashes.
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.updateWidget(context, widgetId);
        }

        // Every action intent carries the widget id, so the base provider can act on the widget
        // that was tapped.
        PendingIntent nextAddressPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_NEXT");
        PendingIntent previousAddressPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyListPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyListPending = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channel.WIDGET_DAILY_NEXT");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextAddressPending);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousAddressPending);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPending);
        // Templates apply to list items: each item supplies fill-in extras and the resulting click
        // is sent as the hourly or daily action for this widget.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyListPending);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyListPending);

        // The spinner view is bound to a different action with a fixed request code, so tapping it
        // does not send the refresh action again.
        PendingIntent fake = createActionIntent(context, 11,
                "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fake);

        // Zero or one saved address leaves nothing to switch to, so both arrows are hidden.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // Shows the spinner instead of the refresh button while the store marks this widget as
        // refreshing.
        if (WidgetStore.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Placed after the stored-state check so a refresh started in this call takes precedence.
        if (refreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent i = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's settings intent distinct, since matching
        // ignores extras and FLAG_UPDATE_CURRENT would otherwise replace another widget's location
        // extra.
        i.setAction(String.valueOf(widgetId));
        i.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pi);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }


    /**
     * Builds the empty-state layout with only the device date, time and default background; a tap
     * opens settings with this widget id as an extra.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        // The 12-hour text includes the AM/PM marker, because this layout has no separate marker
        // view.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent i = new Intent(context, SettingActivity.class);
        i.setAction(String.valueOf(widgetId));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pi);
        return views;
    }

    /**
     * Three rows; the base class uses this row count in its height-dependent logic.
     */
    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Captures the widget, views and address at construction, so a late result is bound to the
     * request that started it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private Address address;
        private RemoteViews remoteViews;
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
         * Runs on a worker thread; a null result means no stored weather and leads to the
         * empty-data branch of bindWeatherViews.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);

        }

        /**
         * Runs on the main thread and is skipped once the task is cancelled.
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
