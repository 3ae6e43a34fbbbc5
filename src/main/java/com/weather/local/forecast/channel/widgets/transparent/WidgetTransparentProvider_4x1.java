/*
 * Draws the 4x1 transparent weather widget. updateWidget resolves the widget's saved address and
 * shows an error layout when there is none. Otherwise it loads weather on an AsyncTask whose
 * onPostExecute calls bindViews on the main thread. bindViews fills in location, local time,
 * conditions and temperatures, or dashes when no weather is cached, and starts a refresh when data
 * is missing or at least half an hour old. Unit and clock settings, pager and the helper methods
 * come from BaseWidgetProvider, and tapping the widget body opens SettingActivity.
 */
package com.weather.local.forecast.channel.widgets.transparent;

import android.app.AlarmManager;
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

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {
    /**
     * One slot per provider instance that holds the latest load started here, for whichever
     * widget; a pending load for another widget is replaced without being cancelled.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    /**
     * The checks run in this order and the first that passes picks the layout; when none pass, the
     * plain 4x1 layout is used.
     */
    public int pickLayout(Context ctx) {
        if (fitsFullForecast(ctx)) {
            return R.layout.view_widget_transparent_4x1_note8;
        } else if (fitsHourlyList(ctx)) {
            return R.layout.view_widget_transparent_4x1_s8;
        } else if (fitsDailyList(ctx)) {
            return R.layout.view_widget_transparent_4x1_hl;
        }
        return R.layout.view_widget_transparent_4x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        // pager is created on first use, then reused by later updates and by WeatherLoadTask.
        if (pager == null) {
            pager = new WidgetDataManager();
        }

        int posInList = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        final Address address = pager.resolveAddress(context, posInList, appWidgetId);
        // These views are built once per update and handed to the task, which fills and pushes
        // them later; bindViews sets the day header again in both of its branches.
        final RemoteViews views = new RemoteViews(context.getPackageName(), pickLayout(context));
        views.setTextViewText(
                R.id.tv_widget_day,
                formatDayHeader(context, TimeZone.getDefault().getID())
        );

        // With no resolvable address, the error layout is pushed at once and no load starts.
        if (address == null) {
            final RemoteViews fallback = buildErrorViews(context, appWidgetId);
            manager.updateAppWidget(appWidgetId, fallback);
        } else {
            // This key is used both for the load and for the pending-refresh check in bindViews.
            String locationKey = WeatherUtils.getAddressKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );
            // A cancelled AsyncTask skips onPostExecute, so only the most recently started load for
            // this widget on this provider instance updates it.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, manager, appWidgetId, views, address, locationKey);
            // doInBackground never reads the string argument.
            loadTask.execute("");
        }
    }

    /**
     * As an inner class it uses the enclosing provider's pager and bindViews, and its fields carry
     * one widget's request from updateWidget to the main thread.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a background thread and may return null, which bindViews draws as dashes and
            // answers by requesting a refresh.
            return pager.loadWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindViews(context, manager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    private void bindViews(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity data) {
        // The address name is set before the data check, so it shows even when no weather is
        // cached.
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

        // Set only when this call starts a refresh for missing data, and then used below to force
        // the spinner on.
        boolean triggeredRefresh = false;

        // Update UI elements
        if (data != null) {
            // Stays 0 if the offset text fails to parse, because the parse comes first in the try
            // and the zone lookups are then skipped.
            int offset = 0;
            try {
                Float offsetFloat = Float.parseFloat(data.getOffset());
                // Offset text is in hours, so "-4" gives -14,400,000 ms.
                offset = (int) (offsetFloat * 60 * 60 * 1000);
                // Once the parse succeeds, the parsed value is replaced by a zone offset: the
                // device zone for the current-location address, otherwise the weather's named
                // zone, plus DST savings if DST is in effect now. For example, a raw offset of
                // 3,600,000 ms plus 3,600,000 ms of DST gives 7,200,000 ms.
                if (address.isCurrentAddress) {
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset = zoneOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                } else {
                    // For an unrecognised zone ID, TimeZone.getTimeZone returns GMT, which gives
                    // offset 0.
                    TimeZone tz = TimeZone.getTimeZone(data.getTimezone());
                    int zoneOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset = zoneOffset + tz.getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(
                    R.id.tv_widget_day,
                    formatDayHeader(context, data.getTimezone())
            );
            views.setTextViewText(
                    R.id.tv_summary,
                    WeatherUtils.translateSummary(data.getCurrently().getSummary(), context)
            );
            views.setImageViewResource(
                    R.id.iv_summary,
                    getWeatherIcon(
                            data.getCurrently().getSummary(),
                            data.getCurrently().getIcon()
                    )
            );

            // Raw temperatures are treated as Fahrenheit. Celsius values are rounded to whole
            // Fahrenheit, converted, then rounded again, and the first daily entry supplies the
            // max and min.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(
                        R.id.tv_temp,
                        String.valueOf(Math.round(
                                WeatherUtils.fahrenheitToCelsius(
                                        Math.round(data.getCurrently().getTemperature())
                                )
                        ))
                );
                views.setTextViewText(
                        R.id.tv_temp_max,
                        String.valueOf(Math.round(
                                WeatherUtils.fahrenheitToCelsius(
                                        Math.round(data.getDaily().getData().get(0).getTemperatureMax())
                                )
                        ))
                );
                views.setTextViewText(
                        R.id.tv_temp_min,
                        String.valueOf(Math.round(
                                WeatherUtils.fahrenheitToCelsius(
                                        Math.round(data.getDaily().getData().get(0).getTemperatureMin())
                                )
                        ))
                );
            } else {
                // Rounding twice still yields the whole-degree Fahrenheit value.
                views.setTextViewText(
                        R.id.tv_temp,
                        String.valueOf(Math.round(Math.round(data.getCurrently().getTemperature())))
                );
                views.setTextViewText(
                        R.id.tv_temp_max,
                        String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMax())))
                );
                views.setTextViewText(
                        R.id.tv_temp_min,
                        String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMin())))
                );
            }

            // Set time
            if (timeFormat.equals("12h")) {
                // 12-hour time is split, with the digits here and the AM/PM marker in
                // tv_time_type; the 24-hour branch blanks the marker view.
                views.setTextViewText(
                        R.id.tv_time,
                        DateUtils.formatNow(offset, "hh:mm")
                );
                views.setTextViewText(
                        R.id.tv_time_type,
                        DateUtils.formatNow(offset, "a")
                );
            } else {
                views.setTextViewText(
                        R.id.tv_time,
                        DateUtils.formatNow(offset, "HH:mm")
                );
                views.setTextViewText(
                        R.id.tv_time_type,
                        ""
                );
            }

            // Cached data is still shown, and a refresh also starts when the data is at least
            // AlarmManager.INTERVAL_HALF_HOUR (1,800,000 ms) old and a connection is reported. For
            // example, data that is 40 minutes (2,400,000 ms) old qualifies.
            long timeSinceUpdate = System.currentTimeMillis() - data.getUpdatedTime();
            if (timeSinceUpdate >= AlarmManager.INTERVAL_HALF_HOUR
                    && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // Without data, a refresh starts only for an address key not already in
            // WidgetStore.pendingAddressKeys, and only when a connection is reported.
            if (!WidgetStore.pendingAddressKeys.contains(locationKey)
                    && UtilsLib.isNetworkConnect(context)) {
                triggeredRefresh = true;
                startRefreshService(context, address, null);
            }

            // The placeholder date and time use the device clock and zone, since no location
            // offset is known.
            views.setTextViewText(
                    R.id.tv_widget_day,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd")
            );
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(
                        R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm")
                );
                views.setTextViewText(
                        R.id.tv_time_type,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "a")
                );
            } else {
                views.setTextViewText(
                        R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm")
                );
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // Refresh button
        views.setOnClickPendingIntent(
                R.id.iv_refresh_widget,
                createActionIntent(context, widgetId, "com.weather.local.forecast.channelWIDGET_REFRESH")
        );
        views.setOnClickPendingIntent(
                R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake")
        );

        if (WidgetStore.isRefreshing(widgetId)) {
            // Checking refreshing state
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This runs after the isRefreshing check, so a refresh started by this call shows the
        // spinner even when isRefreshing returned false.
        if (triggeredRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent mainIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent differ under
        // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, each widget therefore
        // keeps its own PendingIntent instead of overwriting a shared one.
        mainIntent.setAction(String.valueOf(widgetId));
        mainIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK combined with NEW_TASK clears any existing task before the activity starts;
        // the error layout's intent leaves out CLEAR_TASK.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        // Replaces the widget's whole layout with these views.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Always uses the 4x2 transparent layout, whatever pickLayout would choose, and sets no
     * refresh-button intents. Its date and times come from the device clock.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        errorView.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        errorView.setTextViewText(
                R.id.tv_widget_day,
                UtilsLib.getDateTime(
                        System.currentTimeMillis(),
                        "EEEE, MMMM dd"
                )
        );
        errorView.setTextViewText(R.id.tv_summary, "--");
        errorView.setTextViewText(R.id.tv_temp, "--");
        errorView.setTextViewText(R.id.tv_temp_max, "--");
        errorView.setTextViewText(R.id.tv_temp_min, "--");
        errorView.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            errorView.setTextViewText(
                    R.id.tv_time,
                    UtilsLib.getDateTime(
                            System.currentTimeMillis(),
                            "hh:mm"
                    )
            );
            errorView.setTextViewText(
                    R.id.tv_time_type,
                    UtilsLib.getDateTime(
                            System.currentTimeMillis(),
                            "a"
                    )
            );
        } else {
            errorView.setTextViewText(
                    R.id.tv_time,
                    UtilsLib.getDateTime(
                            System.currentTimeMillis(),
                            "HH:mm"
                    )
            );
            errorView.setTextViewText(R.id.tv_time_type, "");
        }
        Intent mainIntent = new Intent(context, SettingActivity.class);
        mainIntent.setAction(String.valueOf(appWidgetId));
        // Carries the widget id instead of an address name, since no address was resolved.
        mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        errorView.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return errorView;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
