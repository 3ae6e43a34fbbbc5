/*
 * Drives a four-row transparent home-screen widget. updateWidget picks a layout for the screen,
 * resolves the widget's saved address and starts a WeatherLoadTask that reads the stored weather
 * off the main thread. onPostExecute hands the result to fillViews, which fills in current
 * conditions, clock, rain and wind, wires the hourly and daily list adapters and click intents,
 * and pushes the finished views to AppWidgetManager. With no address the widget gets a placeholder
 * that opens settings, and with no stored weather it shows dashes and, if online, starts a
 * download.
 */
package com.weather.local.forecast.channel.widgets.transparent;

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
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.widgets.WidgetDataManager;
import com.weather.local.forecast.channel.widgets.WidgetStore;
import com.weather.local.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {

    /**
     * The single in-flight load. A load for another widget replaces this reference without
     * cancelling the earlier task.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    public int getLayoutId(Context context) {
        // Checks run in order and the first match wins, so a screen passing more than one check
        // gets the earliest layout, with the plain 5x4 layout as the fallback.
        if (fitsFullForecast(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        } else if (fitsHourlyList(context)) {
            return R.layout.view_widget_transparent_5x4_s8;
        } else if (fitsDailyList(context)) {
            return R.layout.view_widget_transparent_5x4_hl;
        } else {
            return R.layout.view_widget_transparent_5x4;
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The data manager is created on first use and reused across later updates.
        if (pager == null) {
            pager = new WidgetDataManager();
        }
        final int index = WidgetStore.getWidgetAddressPosition(context, widgetId);
        final Address address = pager.resolveAddress(context, index, widgetId);
        final RemoteViews views;
        // The views are built here on the calling thread and are filled later by the task's
        // onPostExecute.
        views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // The placeholder uses the 4x2 layout rather than the one chosen by getLayoutId.
            appWidgetManager.updateAppWidget(widgetId, buildPlaceholderViews(context, widgetId));
        } else {
            // The key is built from the address coordinates and passed on to the load and to the
            // download check in fillViews.
            final String key = WeatherUtils.getAddressKey(address.getGeometry().getLocation()
                    .getLat(), address.getGeometry().getLocation().getLng());
            // A cancelled AsyncTask never reaches onPostExecute, so the earlier task's views are
            // never pushed to the widget; only an earlier load of this same widget is cancelled.
            if (loadTask != null && loadTask.widgetId == widgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, key);
            loadTask.execute("");
        }
    }

    /**
     * Fills every field with dashes and the current device date and time, and makes the whole
     * widget open SettingActivity for this widget id.
     */
    public RemoteViews buildPlaceholderViews(final Context context,
            final int widgetId) {
        RemoteViews views;
        views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System
                .currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct to PendingIntent,
        // which compares actions but not extras. Request code 0 therefore does not make widgets
        // share one intent, and FLAG_UPDATE_CURRENT refreshes its extras.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    /**
     * Needs a non-null address, which updateWidget ensures by calling this only through a task it
     * created after that check. A null weatherEntity selects the dashed branch.
     */
    private void fillViews(final Context context,
            final AppWidgetManager appWidgetManager, final int widgetId,
            final RemoteViews views, final Address address, String key,
            WeatherEntity weatherEntity) {
        boolean needDownloadData = false;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // The header is first set for the device time zone and is replaced with the weather's zone
        // when data exists.
        views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone
                .getDefault().getID()));
        if (weatherEntity != null) {
            int offset = 0;
            // When this block completes, offset ends as the chosen zone's current offset in
            // milliseconds: the device zone for the current address, otherwise the weather's zone,
            // using the raw offset plus DST savings while daylight time is in effect. A zone at +1
            // h in summer with a 1 h saving gives 7200000. A successfully parsed offset is always
            // replaced by that value, and if parsing throws, offset stays 0.
            try {
                offset = (int) (Float.parseFloat(weatherEntity
                        .getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {
                    int raw = TimeZone.getDefault().getRawOffset();
                    boolean isDst = TimeZone.getDefault().inDaylightTime(
                            Calendar.getInstance().getTime());
                    if (isDst) {
                        raw += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != raw)
                        offset = raw;
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity
                            .getTimezone());
                    int raw = timeZone.getRawOffset();
                    boolean isDst = timeZone.inDaylightTime(Calendar
                            .getInstance().getTime());
                    if (isDst) {
                        raw += timeZone.getDSTSavings();
                    }
                    if (offset != raw)
                        offset = raw;
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day,
                    formatDayHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity
                    .getCurrently().getSummary(), context));
            // Humidity is stored as a fraction, so 0.63 becomes "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math
                    .round(weatherEntity.getCurrently().getHumidity() * 100.0))
                    + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils
                    .getUvIndexLevel(context, weatherEntity.getCurrently()
                            .getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(
                    weatherEntity.getCurrently().getSummary(), weatherEntity
                            .getCurrently().getIcon()));
            // The moon icon comes from the first daily entry, whose phase is stored as text and
            // parsed as a double.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Temperatures are stored in Fahrenheit. For Celsius, the reading is rounded,
            // converted and then rounded again, while for Fahrenheit it is only rounded.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(
                        R.id.tv_temp,
                        String.valueOf(Math.round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity
                                        .getCurrently()
                                        .getTemperature())))));
                views.setTextViewText(
                        R.id.tv_temp_max,
                        String.valueOf(Math.round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity
                                        .getDaily()
                                        .getData().get(0).getTemperatureMax())))));
                views.setTextViewText(
                        R.id.tv_temp_min,
                        String.valueOf(Math.round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity
                                        .getDaily()
                                        .getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math
                        .round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math
                        .round(Math.round(weatherEntity.getDaily()
                                .getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math
                        .round(Math.round(weatherEntity.getDaily()
                                .getData().get(0).getTemperatureMin()))));
            }

            // The clock uses the offset computed above, so it follows the location's zone rather
            // than the device's.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateUtils.formatNow(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateUtils.formatNow(offset, "a"));

            } else {
                views.setTextViewText(R.id.tv_time, DateUtils.formatNow(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // Builds text such as " 50%", with the precipitation type name in parentheses in front
            // when the type is not empty.
            StringBuilder builder = new StringBuilder();
            // Rain Probability
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently()
                    .getPrecipType())) {
                builder.append("(").append(
                        WeatherUtils.getPrecipTypeName(context, weatherEntity
                                .getCurrently().getPrecipType())).append(
                        ")");
            }
            try {
                // A null probability counts as "0", and the fraction is scaled by 100 and
                // truncated, so "0.5" gives 50. Text that fails to parse gives 0.
                builder.append(" ")
                        .append(((int) (Float.parseFloat(weatherEntity
                                .getCurrently()
                                .getPrecipProbability() == null ? "0"
                                : weatherEntity
                                .getCurrently()
                                .getPrecipProbability()) * 100)));

            } catch (NumberFormatException ex) {
                builder.append(" 0");
            }
            builder.append("%");
            views.setTextViewText(R.id.tv_rain_probability, builder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Refresh when the stored data is at least 30 minutes old
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
            // Lists are bound and their data-change notices sent only in this branch, that is,
            // only when weather exists.
            bindRemoteAdapters(context, views, widgetId);

            WeatherUtils
                    .notifyHourlyListChanged(context, widgetId);

            WeatherUtils.notifyDailyListChanged(context, widgetId);

        } else {
            // A download starts only when the coordinate key is not already pending and the device
            // is online. needDownloadData then forces the refresh spinner on below.
            if (!WidgetStore.pendingAddressKeys.contains(key)
                    && UtilsLib.isNetworkConnect(context)) {
                needDownloadData = true;
                startRefreshService(context, address, null);
            }

            // Unlike the data branch, the date and time here come from the device clock.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(
                    System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System
                        .currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib
                        .getDateTime(System.currentTimeMillis(), "a"));

            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System
                        .currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }
        // Each click intent is tied to this widget id. The hourly and daily lists get templates
        // that per-row fill-in intents complete, and the refresh icon gets a direct click intent.
        PendingIntent pendingUpdate = createActionIntent(context, widgetId,
                "com.weather.local.forecast.channelWIDGET_REFRESH");
        PendingIntent pendingIntentForItemClick = createActionIntent(context,
                widgetId, "com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent pendingNextPageDaily = createActionIntent(context,
                widgetId, "com.weather.local.forecast.channel.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingUpdate);
        views.setPendingIntentTemplate(R.id.widget_hourly_list,
                pendingIntentForItemClick);
        views.setPendingIntentTemplate(R.id.widget_daily_list,
                pendingNextPageDaily);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake"));
        // The spinner replaces the refresh icon while a refresh runs for this widget. A download
        // just started above overrides this choice and also shows the spinner.
        if (WidgetStore.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.GONE);
        }
        if (needDownloadData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        // The settings intent carries the location name and, unlike the placeholder's intent, also
        // adds CLEAR_TASK.
        intent.putExtra("KEY_LOCATION_WIDGET", address
                .getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A single push of the fully built views.
        appWidgetManager.updateAppWidget(widgetId, views);

    }

    @Override
    public int getRowCount() {
        // Row count reported to the base provider for this widget size.
        return 4;
    }

    /**
     * Captures everything needed for one widget update. doInBackground runs on a worker thread,
     * and onPostExecute runs on the main thread, where fillViews updates the widget.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String key;

        public WeatherLoadTask(Context context,
                AppWidgetManager appWidgetManager, int widgetId,
                RemoteViews views, Address address, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Reads the weather for the key through the shared data manager. A null result leads
            // fillViews into its no-data branch.
            return pager.loadWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            fillViews(context, appWidgetManager, widgetId, views, address, key, weatherEntity);
        }
    }

}
