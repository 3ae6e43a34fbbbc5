/*
 * Draws a 4x4 home-screen weather widget for one saved address per widget instance. updateWidget
 * resolves the address for the widget's stored position and, if one exists, starts a background
 * task that loads weather by a latitude/longitude key and hands it to populateViews on the main
 * thread; without an address it shows an empty layout that opens settings. populateViews fills
 * clock, date, temperatures, rain chance and humidity, requests a refresh when data is missing or
 * stale, wires the button and list click intents, and pushes the finished RemoteViews. Time
 * format, temperature unit and address count come from inherited fields.
 */
package com.weather.local.forecast.channel.widgets.hourly;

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
import com.weather.local.forecast.channel.widgets.WidgetDataManager;
import com.weather.local.forecast.channel.widgets.WidgetStore;
import com.weather.local.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {


    /**
     * One reference for every widget of this provider instance, so only the latest load is
     * tracked; a load for a different widget ID replaces the reference without cancelling the
     * earlier task, which still runs to completion.
     */
    private WeatherLoadTask currentTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    /**
     * Returns the first layout whose size check passes, in the order full forecast, hourly list,
     * daily list, and falls back to the plain 4x4 layout when none match; reordering the checks
     * changes which layout wins when several fit.
     */
    public int chooseLayout(Context context) {
        if (fitsFullForecast(context)) {
            return R.layout.view_widget_4x4_note8;
        }
        if (fitsHourlyList(context))
            return R.layout.view_widget_4x4_s8;
        if (fitsDailyList(context))
            return R.layout.view_widget_4x4_hl;
        else
            return R.layout.view_widget_4x4;
    }

    @Override
    public int getRowCount() {
        return 4;
    }


    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The data manager is created lazily on the first update and then reused; the background
        // task reads it through this same field.
        if (pager == null) {
            pager = new WidgetDataManager();
        }
        // The stored position selects which saved address this widget shows; a null address leads
        // to the empty layout and no load is started.
        int position = WidgetStore.getWidgetAddressPosition(context, widgetId);

        Address address = pager.resolveAddress(context, position, widgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), chooseLayout(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
        } else {
            // The key built from latitude and longitude is what the task loads by, and
            // populateViews also checks it against the pending refresh keys when no data comes
            // back.
            String key = WeatherUtils.getAddressKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // One field holds the task for the whole provider; a new update for the same widget
            // cancels its still-pending previous load. With cancel(true), AsyncTask calls
            // onCancelled instead of onPostExecute, so the widget is not redrawn by the older load.
            if (currentTask != null && currentTask.widgetId == widgetId) {
                currentTask.cancel(true);
            }
            currentTask = new WeatherLoadTask(context, appWidgetManager, widgetId, rv, address, key);
            // The string argument is ignored; the task loads by the key given to its constructor.
            currentTask.execute("");
        }
    }

    /**
     * Keeps everything populateViews needs, including the RemoteViews built in updateWidget, so
     * each run fills and pushes its own view set.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            showWeather(weather);
        }

        protected WeatherEntity fetchWeather(String... params) {
            return pager.loadWeatherData(context, location);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, remoteViews, address, location, weatherEntity);
        }
    }


    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String location, WeatherEntity weatherEntity) {

        // Shows the device clock first so the widget has a time even without data; these values
        // are overwritten below when weather for the location exists.
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        // Only the exact value "12h" switches to hh:mm with a separate AM/PM marker; any other
        // value keeps 24-hour time with the marker cleared.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        // Default background, replaced by one chosen from the current icon when data is present.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);


        boolean isLoading = false;

        if (weatherEntity != null) {
            int gmtOffset;
            try {
                // The offset is read as hours and converted to milliseconds, e.g. "5.5" gives 5.5
                // × 3,600,000 = 19,800,000; a null or unparsable value is logged and falls back to
                // 0.
                gmtOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                gmtOffset = 0;
            }
            // The date header switches from the device time zone to the location's own time zone.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, weatherEntity.getTimezone()));

            remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(gmtOffset, "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(gmtOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateUtils.formatNow(gmtOffset, "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (temperatureUnit.equals("C")) {
                // The first daily entry supplies the high and low, so an empty daily list throws
                // here; for "C" each stored value is rounded, converted, then rounded again,
                // otherwise it is shown rounded as stored with unit "F".
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            // Clears any bitmap left on this view from an earlier update.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);


            StringBuilder chanceOfRainBuilder = new StringBuilder();
            // A known precipitation type is shown in parentheses ahead of the percentage.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chanceOfRainBuilder.append("(");
                chanceOfRainBuilder.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                chanceOfRainBuilder.append(")");
            }

            try {
                chanceOfRainBuilder.append(" ");
                // Probability is a fraction string: "0.35" gives " 35%", or "(type) 35%" with a
                // type; null counts as "0", and a non-numeric value appends " 0" after the space
                // already added.
                float precipProbability = Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability());
                chanceOfRainBuilder.append((int) (precipProbability * 100));
            } catch (NumberFormatException ourEx) {
                chanceOfRainBuilder.append(" 0");
            }
            chanceOfRainBuilder.append("%");

            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, chanceOfRainBuilder.toString());
            // Humidity is also a fraction: 0.62 × 100 rounds to 62 and is shown as "62%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");


            // Refresh in the background when the cached data is older than 30 minutes
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                // Requested only with a network connection; the stale data stays on screen while
                // this render continues.
                startRefreshService(context, address, null);
            }

            // List adapters are bound only when data exists; the placeholder branch leaves the
            // lists unbound.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.updateWidget(context, appWidgetId);
        } else {
            // A refresh is requested only when this key is not already pending and a network is
            // available; isLoading then forces the spinner on below even if WidgetStore does not
            // yet report this widget as refreshing.
            if (!(WidgetStore.pendingAddressKeys.contains(location)) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isLoading = true;
            }
            // Placeholders replace the address and summary, and temperature text is blanked, until
            // data arrives.
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

            WeatherUtils.updateWidget(context, appWidgetId);
        }


        // Each action intent is built with this widget's ID; buttons get direct click intents,
        // while the two lists get templates that any fill-in intents set on their rows complete.
        PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyNextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channel.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextPendingIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The address arrows are shown only when addressCount is above 1, since there is nothing
        // to switch to otherwise.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The refresh button and its animated counterpart are shown one at a time, depending on
        // whether WidgetStore reports this widget as refreshing.
        if (WidgetStore.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the check above so a refresh just started in this call shows the
        // animation.
        if (isLoading) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent startActivityIntent = new Intent(context, SettingActivity.class);
        // Using the widget ID as the action makes each widget's intent distinct; PendingIntent
        // matching ignores extras, so with one shared action FLAG_UPDATE_CURRENT would overwrite
        // another widget's address extra.
        startActivityIntent.setAction(String.valueOf(appWidgetId));
        startActivityIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by all widgets; the per-widget action above is what keeps their
        // PendingIntents apart.
        PendingIntent pendingIntentStartActivity = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntentStartActivity);


        // Everything set above only edits the local RemoteViews; this call is what sends them to
        // the widget host.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Shows only the device date and time and opens settings on tap; unlike the filled layout, its
     * intent carries the widget ID as an extra and omits FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        if (timeFormat.equals("12h"))
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        Intent intentActivity = new Intent(context, SettingActivity.class);
        intentActivity.setAction(String.valueOf(appWidgetId));
        // The per-widget action keeps this PendingIntent separate per widget, so each one keeps
        // its own ID extra.
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, mPendingIntent);
        return views;
    }

}
