/*
 * Supplies the rows of an hourly forecast list widget, one factory per widget id. It loads that
 * widget's saved address and cached weather, then turns one page of hourly data into row views.
 * onCreate and onDataSetChanged both call loadHours, which rebuilds hourItems; getViewAt then
 * reads hourItems together with the unit and clock settings to fill each row. Paging state lives
 * in pageIndex, which advances only when onDataSetChanged finds this widget id in
 * WidgetStore.hourlyNextWidgetIds.
 */
package com.weather.local.forecast.channel.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.widgets.WidgetDataManager;
import com.weather.local.forecast.channel.widgets.WidgetStore;

import java.util.ArrayList;
import java.util.List;

public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * Taken from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent; the
     * WidgetStore lookups then run with that value.
     */
    private volatile int appWidgetId;
    /**
     * Rows in display order, where null entries are placeholders drawn as "--". It can hold six
     * entries while getCount exposes only five.
     */
    private volatile List<HourlyForecastItem> hourItems = new ArrayList<>();
    /**
     * Address key of the location last loaded; loadHours compares it with the freshly resolved key
     * to decide whether to restart at page 0.
     */
    private volatile String locationKey = "";
    private volatile String addressName = "";
    /**
     * Location's UTC offset in milliseconds, used to format row times; it keeps its previous value
     * when the offset text fails to parse.
     */
    private volatile int utcOffsetMillis = 0;
    /**
     * Last row view built by getViewAt, also returned as the loading view; it is null until the
     * first row is built.
     */
    private RemoteViews loadingView;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";
    private WidgetDataManager locationProvider;
    /**
     * Zero-based page of five hours. It resets to 0 on a location change, when the page lies past
     * the data, or when placeholders are shown.
     */
    private int pageIndex = 0;

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
        locationKey = WidgetStore.getWidgetAddressId(this.context, appWidgetId);

        String timeRaw = PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", this.context
        );
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so an unset preference selects the 24-hour clock.
        timeFormat = Boolean.parseBoolean(timeRaw) ? "12h" : "24h";

        String tempPref = PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", context
        );
        // Same parsing as above: only a stored "true" selects Fahrenheit, and anything else,
        // including no value, gives Celsius.
        temperatureUnit = Boolean.parseBoolean(tempPref) ? "F" : "C";

        locationProvider = new WidgetDataManager();
    }

    @Override
    public void onCreate() {
        loadHours();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A new view is built on each call, and both layouts are filled through the same view ids
        // below.
        loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);

        if (WidgetStore.isLargeResolution(context)) {
            loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        }

        // Positions past the end of hourItems keep the unfilled layout but still receive the click
        // fill-in below.
        if (position <= hourItems.size() - 1) {
            HourlyForecastItem item = hourItems.get(position);

            if (item != null) {
                int iconRes = WeatherUtils.getWeatherIcon(item.icon);
                loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, iconRes);

                if (temperatureUnit.equals("C")) {
                    // Hourly values are treated as Fahrenheit: Celsius is converted and then
                    // rounded, while Fahrenheit is only rounded.
                    long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax));
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(celsius));
                } else {
                    long fahrenheit = Math.round(item.temperatureMax);
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(fahrenheit));
                }

                if (timeFormat.equals("12h")) {
                    // The hour is formatted in the location's zone by shifting it by
                    // utcOffsetMillis; this pattern gives a form like 03:00 PM, and the one below
                    // gives 15:00.
                    String time12 = DateUtils.formatWithOffset(item.time, utcOffsetMillis, "hh:mm a");
                    loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, time12);
                } else {
                    String time24 = DateUtils.formatWithOffset(item.time, utcOffsetMillis, "HH:mm");
                    loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, time24);
                }
            } else {
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }

        // Each row carries the address name and key as fill-in extras, which the host merges into
        // the collection's pending-intent template.
        Intent extras = new Intent();
        extras.putExtra("ADDRESS_NAME", addressName);
        extras.putExtra("ADDRESS_ID", locationKey);
        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, extras);
        return loadingView;
    }

    private HourlyForecastItem toHourItem(DataHour dh) {
        HourlyForecastItem item = new HourlyForecastItem();
        item.icon = dh.getIcon();
        // DataHour time is in seconds, and the long multiply converts it to milliseconds; for
        // example, 3600 s becomes 3,600,000 ms.
        item.time = dh.getTime() * 1000L;
        item.temperature = dh.getTemperature();
        // Hourly data has a single temperature, so it also fills temperatureMax, the field that
        // getViewAt shows.
        item.temperatureMax = dh.getTemperature();
        return item;
    }

    private void loadHours() {
        int posInList = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address locationInfo = locationProvider.resolveAddress(context, posInList, appWidgetId);
        // hourItems is cleared first, so each load replaces the rows rather than appending; the
        // processed rows are added only at the end.
        hourItems.clear();
        List<HourlyForecastItem> processed = new ArrayList<>();

        if (locationInfo != null) {
            String latLng = WeatherUtils.getAddressKey(
                    locationInfo.getGeometry().getLocation().getLat(),
                    locationInfo.getGeometry().getLocation().getLng()
            );

            if (!locationKey.equals(latLng)) {
                pageIndex = 0;
            }
            locationKey = latLng;

            // Cached weather is looked up by a "lat,lng" string, which is a different form from
            // the address key built above.
            String coords = locationInfo.getGeometry().getLocation().getLat() + ","
                            + locationInfo.getGeometry().getLocation().getLng();
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(
                    context, coords
            );

            if (weather != null) {
                try {
                    // The offset is hours as text, so "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                    utcOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException ignored) {
                }

                addressName = locationInfo.getFormatted_address();
                // Paging wraps to 0 once the page's first index, pageIndex*5, reaches the hour
                // count. For example, with 48 hours page 9 (index 45) is kept and page 10 (index
                // 50) wraps.
                if ((pageIndex - 1) * 5 >= weather.getHourly().getData().size()
                    || pageIndex * 5 >= weather.getHourly().getData().size()) {
                    pageIndex = 0;
                }

                // Each page shows a window of hours; the last page is shifted back to stay within the data
                int startIdx = pageIndex * 5;
                int endIdx = (pageIndex + 1) * 5;
                if (endIdx >= weather.getHourly().getData().size()) {
                    // For example, 48 hours on page 9: endIdx is 50, which is at least 48, so
                    // startIdx = 45 − (50 − 47) = 42. With no hours at all, startIdx becomes -6
                    // and nothing is added.
                    startIdx = startIdx - (endIdx - (weather.getHourly().getData().size() - 1));
                }

                // The bounds are inclusive and index size−1 is never taken. So page 0 of 48 hours
                // adds indexes 0–5 and the last page adds 42–46, with getCount showing the first
                // five.
                for (int i = startIdx; i <= endIdx; i++) {
                    if (i >= 0 && i < weather.getHourly().getData().size() - 1) {
                        processed.add(toHourItem(weather.getHourly().getData().get(i)));
                    }
                }
            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }
        hourItems.addAll(processed);
    }

    /**
     * Six null rows, drawn as "--"; paging restarts so that real data starts from the first page.
     */
    public void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            hourItems.add(null);
        }
    }

    @Override
    public void onDataSetChanged() {
        String timeRaw = PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", context
        );
        timeFormat = Boolean.parseBoolean(timeRaw) ? "12h" : "24h";

        String tempPref = PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", context
        );
        temperatureUnit = Boolean.parseBoolean(tempPref) ? "F" : "C";

        // This widget id's entry in hourlyNextWidgetIds is consumed once and advances one page.
        // loadHours wraps back to 0 if that page is past the data.
        if (WidgetStore.hourlyNextWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetStore.hourlyNextWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }

        loadHours();
    }

    @Override
    public RemoteViews getLoadingView() {
        return loadingView;
    }

    @Override
    public int getCount() {
        // Always five rows, whatever hourItems holds.
        return 5;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id and ids are declared stable, so row n keeps id n while its
        // hour changes with the page.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDestroy() {
    }
}
