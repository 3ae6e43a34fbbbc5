/*
 * Drives a 5x1 single-row weather widget. updateWidget resolves the widget's saved address,
 * creates RemoteViews from a fit-selected layout, and starts a WeatherLoadTask whose onPostExecute
 * calls bindWeatherViews on the main thread. Binding fills only the address, date, summary text
 * and icon, current/high/low temperature and the clock, then wires the refresh and open-app clicks
 * before one updateAppWidget call. Without an address, buildFallbackViews is pushed and nothing is
 * loaded. The loadTask and pager fields are shared across all updates of this instance.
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
 * 透明5x1：通过 WeatherLoadTask 在后台加载天气数据，再在主线程绑定视图。
 */

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    /**
     * One task field serves every widget id handled by this instance; a newer update cancels
     * the load still pending from an earlier call for the same widget id.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    /**
     * The first fit check that returns true decides the layout, checked in the order full
     * forecast, hourly list, daily list. The plain 5x1 layout is used only when all three fail.
     */
    public int getLayoutId(Context context) {
        return fitsFullForecast(context) ? R.layout.view_widget_transparent_5x1_note8
                : fitsHourlyList(context) ? R.layout.view_widget_transparent_5x1_s8
                : fitsDailyList(context) ? R.layout.view_widget_transparent_5x1_hl
                        : R.layout.view_widget_transparent_5x1;
    }

    @Override
    public int getRowCount() {
        return 1; // 5x1
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Lazily creates the shared data manager, which the load task also reads from its
        // background thread.
        if (pager == null) {
            pager = new WidgetDataManager();
        }

        // Maps the widget id to a saved-address position; a null Address from resolveAddress leads
        // to the fallback views.
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address model = pager.resolveAddress(context, addressPosition, appWidgetId);
        // Built up front and handed to the task, so the views bound later are exactly this
        // instance.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (model == null) {
            // No address for this widget: show the fallback views.
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
            return;
        }
        // The coordinate key is both the lookup key for loading weather and the key checked
        // against pending refreshes.
        String location = WeatherUtils.getAddressKey(model.getGeometry().getLocation().getLat(),
                model.getGeometry().getLocation().getLng());

        // A pending load for the same widget id is cancelled, so its onPostExecute never binds
        // outdated views. A load for another widget id keeps running after the field is
        // reassigned.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, model, location);
        // The "" argument is unused; the task's result arrives in onPostExecute.
        loadTask.execute("");
    }

    // 在 onPostExecute 主线程绑定 UI
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                   RemoteViews views, Address model, String location, WeatherEntity data) {
        // Main-thread bind step. A null data value means nothing was loaded, and both branches
        // fall through to the shared click wiring and one updateAppWidget call.
        views.setTextViewText(R.id.tv_address_name, model.getFormatted_address());
        // This placeholder date from the device zone is overwritten in both branches.
        views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));
        int offset = 0;
        boolean showPullingAnimation = false;
        if (data != null) {
            try {
                // Hours from the feed become milliseconds, e.g. "-3" × 3,600,000 = -10,800,000. A
                // parse failure leaves offset at 0 and skips the zone lookup.
                offset = (int) (Float.parseFloat(data.getOffset()) * 60.0F * 60.0F * 1000.0F);
                // For the device's current address, the device zone's raw offset plus any DST
                // savings in effect right now replaces the parsed value whenever they differ.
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
                    // The data's zone ID is resolved here; an unknown ID becomes GMT, so the
                    // offset turns into 0.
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

            // Shows the date in the location's zone instead of the device's.
            views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, data.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(data.getCurrently().getSummary(), context));
            int iconSummary = getWeatherIcon(data.getCurrently().getSummary(), data.getCurrently().getIcon());
            // The icon depends on both the summary text and the icon name.
            views.setImageViewResource(R.id.iv_summary, iconSummary);

            // Temperatures are taken as Fahrenheit, rounded to whole degrees, converted to Celsius
            // and rounded again. The high and low come from the first daily entry, so that list
            // must not be empty.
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

            // 12h mode splits the time and the AM/PM marker across two views; 24h mode clears the
            // marker view.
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
            // Data at least 30 minutes old (1,800,000 ms) starts a refresh when online, and the
            // current values stay visible until new data arrives.
            if (System.currentTimeMillis() - data.getUpdatedTime() >= 30 * 60 * 1000
                    && UtilsLib.isNetworkConnect(context)) {
                 //请求网络
                 startRefreshService(context, model, null);
             }
        }
        else {
            // No cached data yet: start a refresh unless one is already pending for this location.
            if (!WidgetStore.pendingAddressKeys.contains(location)) {
                // This runs only when no refresh is already pending for the location key. Starting
                // one here turns on the spinner for this update.
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, model, null);
                    showPullingAnimation = true;
                }
            }

            // Without data, the date and clock use device time and all values show "--".
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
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
        // This size wires only the refresh button; it has no hourly or daily lists.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

        // Clicks on the refresh animation go to a placeholder action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake"));
        // The spinner replaces the refresh icon while WidgetStore reports a refresh for this
        // widget, and the following check forces it on when this call started one.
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
        // A per-widget action keeps each widget's PendingIntent distinct under request code 0 and
        // FLAG_UPDATE_CURRENT, so address extras are not shared between widgets.
        intentApp.setAction(String.valueOf(appWidgetId));
        intentApp.putExtra("KEY_LOCATION_WIDGET", model.getFormatted_address());
        // NEW_TASK lets the widget's context start the activity, and CLEAR_TASK clears any
        // existing task first.
        intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pIntent);

        // The single push of the bound views to this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // 透明5x1的兜底视图
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        // Fallback for an unresolved address. It inflates the 4x2 transparent layout with a
        // not-found label, "--" values and the device date and time, and opens SettingActivity
        // with the widget id as an extra, without CLEAR_TASK.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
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
     * Holds the update call's arguments so each task later binds the views and address from the
     * call that created it.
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
            // Background load for the location key; a null result leads to the placeholder branch.
            return pager.loadWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            // Runs on the main thread, and is skipped when the task was cancelled.
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, model, location, data);
        }
    }
}
