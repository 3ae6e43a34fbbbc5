/*
 * Drives a 4x4 home-screen weather widget. updateWidget resolves the address saved for a widget
 * id, builds RemoteViews from a layout chosen by the fit checks, and hands them to a
 * WeatherLoadTask that loads weather off the main thread. When the load finishes, bindWeatherViews
 * fills those views either from the loaded data or with "--" placeholders, wires the refresh, list
 * and open-app clicks, and pushes the result through AppWidgetManager. If no address resolves,
 * buildFallbackViews is pushed at once and no load starts. The loadTask field and the pager field
 * are shared by every update this provider instance runs.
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

/*
 * 透明4x4：通过 WeatherLoadTask 在后台加载天气数据，再在主线程绑定视图。
 */

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {
    /**
     * One task field serves every widget id handled by this provider instance; a newer update
     * cancels the load still pending from an earlier call for the same widget id.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    /**
     * Runs the three fit checks in a fixed order, and the first that returns true picks the
     * layout. A context that passes both fitsFullForecast and fitsHourlyList therefore gets the
     * note8 variant, and the plain 4x4 layout is used only when all three fail.
     */
    public int getLayoutId(Context context) {
        return fitsFullForecast(context) ? R.layout.view_widget_transparent_4x4_note8
                : fitsHourlyList(context) ? R.layout.view_widget_transparent_4x4_s8
                : fitsDailyList(context) ? R.layout.view_widget_transparent_4x4_hl
                        : R.layout.view_widget_transparent_4x4;
    }

    @Override
    public int getRowCount() {
        return 4; // 4x4
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Creates the data manager lazily on the first update; later updates and every load task
        // reuse the same instance.
        if (pager == null) {
            pager = new WidgetDataManager();
        }

        // The stored position selects which saved address this widget shows; resolveAddress turns
        // it into an Address, or null when none can be resolved.
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address model = pager.resolveAddress(context, addressPosition, appWidgetId);
        // The views are created before any data is loaded and travel with the task, so the bind
        // step fills this same object.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (model == null) {
            // No address for this widget: show the fallback views.
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
            return;
        }
        // This latitude/longitude key names the location both for loading weather and for the
        // pending-refresh check in bindWeatherViews.
        String location = WeatherUtils.getAddressKey(model.getGeometry().getLocation().getLat(),
                model.getGeometry().getLocation().getLng());

        // Only a task for the same widget id is cancelled, and cancel(true) keeps its
        // onPostExecute from running, so a stale load cannot overwrite newer views. A task for a
        // different widget id is simply dropped from the field and still completes.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, model, location);
        // The string argument is not read by doInBackground; binding happens later, in
        // onPostExecute.
        loadTask.execute("");
    }

    // 在 onPostExecute 主线程绑定 UI
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                   RemoteViews views, Address model, String location, WeatherEntity data) {
        // Runs on the main thread with the load result. A null data value selects the placeholder
        // branch, and every path ends in a single updateAppWidget call with the views handed to
        // the task.
        views.setTextViewText(R.id.tv_address_name, model.getFormatted_address());
        // This is a provisional header based on the device zone; both branches below overwrite it.
        views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));
        int offset = 0;
        boolean showPullingAnimation = false;
        if (data != null) {
            try {
                // The feed's offset is in hours and is converted to milliseconds, e.g. "5.5" ×
                // 3,600,000 = 19,800,000. If parsing throws, offset stays 0 and the zone checks
                // below are skipped.
                offset = (int) (Float.parseFloat(data.getOffset()) * 60.0F * 60.0F * 1000.0F);
                // For the device's own address, the device zone wins: its raw offset plus DST
                // savings when daylight time is in effect now, e.g. 3,600,000 + 3,600,000 =
                // 7,200,000. Any differing parsed value is replaced.
                if (model.isCurrentAddress) {
                    int rawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != rawOffset) {
                        offset = rawOffset;
                    }
                }
                else {
                    // Other addresses use the zone ID from the data. TimeZone.getTimeZone returns
                    // GMT for an unrecognised ID, which gives an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(data.getTimezone());
                    int rawOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += timeZone.getDSTSavings();
                    }
                    if (offset != rawOffset) {
                        offset = rawOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Replaces the provisional header with the date in the location's own zone.
            views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, data.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(data.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.63 × 100 rounds to 63 and shows as "63%".
            views.setTextViewText(R.id.tv_humidity,
                    String.valueOf(Math.round(data.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index,
                    WeatherUtils.getUvIndexLevel(context, data.getCurrently().getUvIndex()));
            int iconSummary = getWeatherIcon(data.getCurrently().getSummary(), data.getCurrently().getIcon());
            views.setImageViewResource(R.id.iv_summary, iconSummary);
            // The first daily entry is treated as today. This line and the high/low temperatures
            // require the daily list to hold at least one entry.
            views.setImageViewResource(R.id.iv_moon_phases,
                    WeatherUtils.getMoonPhaseIcon(Double.parseDouble(data.getDaily().getData().get(0).getMoonPhase())));

            // Source temperatures are treated as Fahrenheit. Each is rounded to a whole degree
            // before conversion to Celsius, then rounded again for display.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getDaily().getData().get(0).getTemperatureMin())))));
            }
            else {
                views.setTextViewText(R.id.tv_temp,
                        String.valueOf(Math.round(Math.round(data.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The clock uses the resolved offset. In 12h mode the AM/PM marker goes to its own
            // view, which is blanked in 24h mode.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time,
                        DateUtils.formatNow(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type,
                        DateUtils.formatNow(offset, "a"));
            }
            else {
                views.setTextViewText(R.id.tv_time,
                        DateUtils.formatNow(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // A probability of "0.5" with a precipitation type builds "(type name) 50%", or " 50%"
            // when no type is set. A null probability is read as "0", and a non-numeric one falls
            // back to showing 0.
            StringBuilder precipText = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, data.getCurrently().getPrecipType())) {
                precipText.append("(").append(WeatherUtils.getPrecipTypeName(context, data.getCurrently().getPrecipType())).append(")");
            }
            try {
                precipText.append(" ").append((int) (Float.parseFloat(data.getCurrently().getPrecipProbability() != null ? data.getCurrently().getPrecipProbability() : "0") * 100));
            }
            catch (NumberFormatException e) {
                precipText.append(" 0");
            }
            views.setTextViewText(R.id.tv_rain_probability, precipText.append("%").toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, data.getCurrently().getWindSpeed()));

            // Cached data older than 30 minutes (1,800,000 ms) starts a background refresh when
            // online, while the old values stay on screen meanwhile.
            if (System.currentTimeMillis() - data.getUpdatedTime() >= 30 * 60 * 1000
                    && UtilsLib.isNetworkConnect(context)) {
                 //请求网络
                 startRefreshService(context, model, null);
             }
            // List adapters and the widget helper are set up only when data exists; the
            // placeholder branch skips both.
            bindRemoteAdapters(context, views, appWidgetId);
            WeatherUtils.updateWidget(context, appWidgetId);
        }
        else {
            // No cached data yet: start a refresh unless one is already pending for this location.
            if (!WidgetStore.pendingAddressKeys.contains(location)) {
                // No refresh starts when one is already pending for this location key, or when
                // offline. Only a refresh started here turns on showPullingAnimation.
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, model, null);
                    showPullingAnimation = true;
                }
            }

            // With no data there is no location zone, so the date and clock fall back to the
            // device time.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
                views.setTextViewText(R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            else {
                views.setTextViewText(R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // 设置点击刷新
        PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_REFRESH");
        // Item clicks in the hourly and daily lists fill in these templates, while the refresh
        // button gets a direct intent. Each is built from the widget id and its own action string.
        PendingIntent btnNextHourlyLoad = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent btnNextDailyLoad = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channel.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, btnNextHourlyLoad);
        views.setPendingIntentTemplate(R.id.widget_daily_list, btnNextDailyLoad);

        // Clicks on the refresh animation go to a placeholder action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake"));
        // The refresh icon and the spinner are mutually exclusive. The spinner shows while
        // WidgetStore reports a refresh for this widget, and the check after this forces it on
        // when this call just started one.
        if (WidgetStore.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (showPullingAnimation) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // 设置打开app
        Intent intentApp = new Intent(context, SettingActivity.class);
        // Setting the widget id as the action makes the intent differ per widget. With request
        // code 0 and FLAG_UPDATE_CURRENT, each widget then keeps its own PendingIntent and address
        // extra instead of sharing one.
        intentApp.setAction(String.valueOf(appWidgetId));
        intentApp.putExtra("KEY_LOCATION_WIDGET", model.getFormatted_address());
        // NEW_TASK is required to start an activity from a non-activity context; together with
        // CLEAR_TASK, any existing task is cleared before SettingActivity starts.
        intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pIntent);

        // This is the only point where the built views reach the widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // 透明4x4的兜底视图
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        // Used when no address resolves. It inflates the 4x2 transparent layout, shows a not-found
        // label, "--" values and the device date and time, and opens SettingActivity with the
        // widget id as an extra. Unlike the bound views, these flags omit CLEAR_TASK.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
            views.setTextViewText(R.id.tv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        else {
            views.setTextViewText(R.id.tv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intentApp = new Intent(context, SettingActivity.class);
        intentApp.setAction(String.valueOf(appWidgetId));
        intentApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        return views;
    }

    /**
     * Captures everything the bind step needs at update time, so each task binds the views and
     * address of the call that created it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address model;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address model, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.model = model;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a background thread. A null result from the loader selects the placeholder
            // branch when binding.
            return pager.loadWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            // Runs on the main thread, and only when the task was not cancelled.
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, model, location, data);
        }
    }
}
