/*
 * Renders the 5x3 home-screen weather widget. updateWidget resolves the widget's stored address
 * through WidgetDataManager; without one it shows an empty view that opens settings. Otherwise it
 * loads weather data on an AsyncTask and binds it on the main thread in bindWeatherData. Binding
 * fills current conditions, sunrise and sunset in the location's time offset, temperatures in the
 * chosen unit, and the navigation, refresh and settings click intents, then pushes the whole view
 * with updateAppWidget. Missing or stale data triggers startRefreshService, and WidgetStore's
 * refresh marker decides whether the refresh button or its animation shows.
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

public class WidgetProvider_5x3 extends BaseWidgetProvider {

    /**
     * One task per provider instance. Starting a load cancels the previous task when it was for
     * the same widget id, and a cancelled AsyncTask never reaches onPostExecute.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * Checks run from the largest layout down and the first match wins, so a size that fits the
     * full forecast never falls through to the smaller layouts.
     */
    public int getLayoutId(Context context) {
        if (fitsFullForecast(context)) {
            return R.layout.view_widget_5x3_note8;
        } else if (fitsHourlyList(context)) {
            return R.layout.view_widget_5x3_s8;
        } else if (fitsDailyList(context)) {
            return R.layout.view_widget_5x3_hl;
        } else {
            return R.layout.view_widget_5x3;
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily; both resolveAddress here and the background load in WeatherLoadTask go
        // through it.
        if (pager == null) {
            pager = new WidgetDataManager();
        }

        // Lấy vị trí địa chỉ widget
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        // Lấy address theo vị trí
        final Address address = pager.resolveAddress(context, position, appWidgetId);
        // The layout is picked at this moment and carried into the task, so the later binding
        // fills whichever layout matched when the update began. resolveAddress above has already
        // clamped and saved the position.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // A null address means the list is empty or the key could not be built; the empty layout
        // replaces the chosen one and is pushed at once, with no background work.
        if (address == null) {
            remoteViews = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        } else {
            // Tạo chỉ số id theo latitude và longitude address
            final String addressKey = WeatherUtils
                    .getAddressKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());


            // Lấy dữ liệu Weather bằng async task
            if(loadTask != null && loadTask.appWidgetId == appWidgetId)
                loadTask.cancel(true);
            // The task captures the views, address and key. If a task for a different widget id is
            // still running, only its reference is dropped here; it still runs and binds its own
            // widget.
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, addressKey);

            // The string argument is not read by doInBackground.
            loadTask.execute("");
        }
    }

    /**
     * Shows only today's date and the clock, in the 12h or 24h form chosen by timeFormat, and
     * makes the whole view open SettingActivity.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h"))
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        //OPEN APP SETTING
        Intent intentSetting = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent separate: with
        // request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would share
        // one PendingIntent and the last widget's extras would win.
        intentSetting.setAction(String.valueOf(appWidgetId));
        intentSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, settingPendingIntent);

        return remoteViews;
    }


    // AsyncTask để lấy weather data ở background

    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * These fields carry everything bindWeatherData needs across the thread switch; the
         * Context is held until the task finishes.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String addressKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String addressKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.addressKey = addressKey;
        }



        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Thread sẽ lấy thông tin weather data ở bên ngoài main thread
            return pager.loadWeatherData(context, addressKey);
        }

        /**
         * Runs on the main thread after doInBackground, and is skipped when the task was cancelled
         * by a newer load for the same widget. weatherData may be null; bindWeatherData then shows
         * placeholders.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherData) {
            // Xử lý dữ liệu

            bindWeatherData(context, appWidgetManager, appWidgetId, remoteViews, address, addressKey, weatherData);
        }
    }

    /**
     * Builds every view for one widget and ends with a single updateAppWidget call, so nothing set
     * here is shown until the last line. Values set before the data check are device-clock
     * fallbacks that the data branch overwrites.
     */
    private void bindWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String addressKey, WeatherEntity weatherData) {

        boolean startRefresh = false;

        // The 24h time is written first and the 12h branch overwrites it, so the hour-type label
        // stays blank unless timeFormat is "12h".
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(""));

        if (weatherData != null) {
            DataDay dataDay = weatherData.getDaily().getData().get(0);

            int oldOffset = 0;
            try {
                // The offset field is read as hours and turned into milliseconds: "5.5" gives 5.5
                // × 3,600,000 = 19,800,000. If parsing throws, the zone steps below are skipped
                // and the offset stays 0.
                oldOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);

                // Both branches end with oldOffset equal to the zone's current offset. The device
                // zone is used for the current-location address, otherwise the zone named in the
                // data.
                if (address.isCurrentAddress) {
                    int currentZoneOffset = TimeZone.getDefault().getRawOffset();
                    // Daylight saving is added when in effect now: a zone one hour ahead of UTC
                    // during summer time gives 3,600,000 + 3,600,000 = 7,200,000.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        currentZoneOffset = currentZoneOffset + TimeZone.getDefault().getDSTSavings();
                    }

                    if (oldOffset != currentZoneOffset) {
                        oldOffset = currentZoneOffset;
                    }

                } else {
                    // TimeZone.getTimeZone returns GMT for an id it does not know, which gives an
                    // offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());

                    int currentZoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        currentZoneOffset = currentZoneOffset + timeZone.getDSTSavings();
                    }

                    if (oldOffset != currentZoneOffset) {
                        oldOffset = currentZoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The date is reformatted in the data's time zone, replacing the device-zone date set
            // above.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, weatherData.getTimezone()));
            // Humidity arrives as a fraction: 0.63 becomes "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherData.getCurrently().getUvIndex()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconUtils.getBackgroundResource(weatherData.getCurrently().getIcon()));

            // Sunrise and sunset are Unix seconds, multiplied by 1000 for milliseconds. They and
            // the clock are formatted with the offset chosen above, so all three follow the
            // location's time rather than the device's.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_sunrise, DateUtils.formatWithOffset(dataDay.getSunriseTime() * 1000L, oldOffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_sunset, DateUtils.formatWithOffset(dataDay.getSunsetTime() * 1000L, oldOffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(oldOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateUtils.formatNow(oldOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_sunrise, DateUtils.formatWithOffset(dataDay.getSunriseTime() * 1000L, oldOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_sunset, DateUtils.formatWithOffset(dataDay.getSunsetTime() * 1000L, oldOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateUtils.formatNow(oldOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // Temperatures are treated as Fahrenheit: the "F" branch prints them rounded, and the
            // "C" branch rounds, converts with WeatherUtils.fahrenheitToCelsius, and rounds again.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            StringBuilder stringBuilder = new StringBuilder();

            // Builds the rain text as "(type) 40%", or " 40%" when no precipitation type is set.
            if(!WeatherUtils.isPrecipTypeEmpty(context, weatherData.getCurrently().getPrecipType())){
                stringBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
            }

            try {
                // The probability is a fraction held as text; null becomes "0", unparseable text
                // falls back to " 0", and the int cast truncates, so "0.375" gives 37.
                stringBuilder.append(" ").append((int) (Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                stringBuilder.append(" 0");
            }

            stringBuilder.append("%");

            remoteViews.setTextViewText(R.id.tv_rain_probability, stringBuilder.toString());

            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));
            // Data at least 30 minutes old (1,800,000 ms) is still shown, and a background refresh
            // starts when the network is up.
            if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 30 * 60 * 1000) {

                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }

            }

            // The hourly and daily lists are bound only when data exists; the placeholder branch
            // leaves them as the layout defines.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.updateWidget(context, appWidgetId);

        } else {
            //START SERVICE AND UPDATE WEATHER DATA

            if (!WidgetStore.pendingAddressKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
                startRefresh = true;
                startRefreshService(context, address, null);
            }

            // Without data the address name set earlier is also replaced by "--", and every
            // weather field gets the same placeholder.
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


        // Each button gets its own action string together with this widget's id, both passed to
        // createActionIntent.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_REFRESH");

        PendingIntent hourlyNextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.local.forecast.channel.WIDGET_DAILY_NEXT");


        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);

        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);

        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // setPendingIntentTemplate gives the list rows one shared intent; a row tap only fires
        // when the row supplies its own fill-in intent.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextPendingIntent);

        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextPendingIntent);

        // The animation view gets a throwaway intent rather than the refresh one, so tapping it
        // during a refresh does not start another refresh.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // With one address or none, next and previous have nothing to move to, so both arrows are
        // hidden.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The animation shows while WidgetStore holds a non-empty refresh key for this widget;
        // startRefresh then forces it on when this call itself started a refresh.
        if (WidgetStore.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (startRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        //OPEN APP SETTING
        Intent intentSetting = new Intent(context, SettingActivity.class);
        // The widget id as action keeps one settings PendingIntent per widget, as in
        // buildEmptyViews. The address name rides along as an extra, and CLEAR_TASK with NEW_TASK
        // starts settings in a fresh task.
        intentSetting.setAction(String.valueOf(appWidgetId));
        intentSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, settingPendingIntent);

        // Replaces the widget's whole view with everything set above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
