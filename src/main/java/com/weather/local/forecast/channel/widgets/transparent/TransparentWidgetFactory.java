/*
 * Supplies the rows of a widget's daily-forecast list: it resolves the widget's saved address,
 * reads the stored weather for its coordinates and turns one page of daily entries into row views.
 * The constructor fixes the widget id and unit, onCreate and onDataSetChanged both rebuild the
 * list through loadItems, and getViewAt renders rows from that list. Paging state lives in
 * pageIndex, which advances only when WidgetStore.dailyNextWidgetIds holds this widget's id and
 * wraps back to 0 inside loadItems.
 */
package com.weather.local.forecast.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.widgets.WidgetDataManager;
import com.weather.local.forecast.channel.widgets.WidgetStore;
import com.weather.local.forecast.channel.widgets.hourly.HourlyForecastItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TransparentWidgetFactory implements RemoteViewsService.RemoteViewsFactory {


    private Context context;

    /**
     * Rows for the current page. loadItems clears and refills this same list, and a null entry
     * stands for a row with no data.
     */
    private volatile List<HourlyForecastItem> dailyItems = new ArrayList<>();


    private volatile int appWidgetId;
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private volatile String unit = "C";

    /**
     * Page of five days being shown. onDataSetChanged raises it, and loadItems resets it to 0 when
     * the page starts past the data or no data is found.
     */
    private int pageIndex = 0;

    /**
     * Last row built by getViewAt, handed back again as the loading view.
     */
    private RemoteViews currentViews;

    private WidgetDataManager locator;

    public TransparentWidgetFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no id.
        appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);
        unit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        locator = new WidgetDataManager();
    }


    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // The unit is read again on every refresh, so a setting change shows without recreating
        // the factory.
        unit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // Each refresh advances at most one page, and removing the id stops later refreshes from
        // advancing again until it is added back.
        if (WidgetStore.dailyNextWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetStore.dailyNextWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex += 1;
        }

        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always five rows, whether loadItems produced more or fewer entries. Positions past the
        // list keep the layout's own contents, and a sixth loaded entry is never shown.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // A fresh RemoteViews is made for each row, so nothing from an earlier position carries
        // over.
        currentViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        if (position <= dailyItems.size() - 1) {

            HourlyForecastItem item = dailyItems.get(position);
            if (item != null) {
                currentViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils
                        .formatTime(item.time, timeZoneId, "EEE"));
                currentViews.setImageViewResource(R.id.iv_summary_item_widget_hourly,
                        WeatherUtils.getWeatherIcon(item.icon));
                // Stored temperatures are Fahrenheit. They are converted only for the Celsius unit
                // and are rounded to whole degrees either way.
                if (unit.equals("C")) {
                    currentViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String
                            .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                    currentViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String
                            .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMin))));
                } else {
                    currentViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String
                            .valueOf(Math.round(item.temperatureMax)));
                    currentViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String
                            .valueOf(Math.round(item.temperatureMin)));
                }
            } else {
                // A null entry, as added when no address or weather is found, shows dashes and
                // clears the icon.
                currentViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                currentViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                currentViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                currentViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");

            }
        }
        // Every row, filled or not, carries the address name and id, which the list's pending
        // intent template merges in on tap.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        currentViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly,
                fillInIntent);
        return currentViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // This is null before any getViewAt call, in which case the host uses its default loading
        // view.
        return currentViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which stay stable because the count is fixed at five.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    private HourlyForecastItem toDailyItem(DataDay data) {
        HourlyForecastItem hourlyForecastItem = new HourlyForecastItem();
        hourlyForecastItem.icon = data.getIcon();
        // The day's time is multiplied by 1000 to give the millisecond value that getViewAt later
        // formats.
        hourlyForecastItem.time = data.getTime() * 1000L;
        hourlyForecastItem.temperatureMin = data.getTemperatureMin();
        hourlyForecastItem.temperatureMax = data.getTemperatureMax();
        return hourlyForecastItem;
    }


    private void loadItems() {
        // The address comes from the widget's saved position, and the weather key is "lat,lng"
        // built by string concatenation.
        final int index = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        final Address address = locator.resolveAddress(context, index, appWidgetId);
        WeatherEntity weatherEntity = null;
        if (address != null) {
            final String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, key);
        }
        dailyItems.clear();

        List<HourlyForecastItem> newItems = new ArrayList<>();

        if (weatherEntity != null && address != null) {
            this.timeZoneId = weatherEntity.getTimezone();
            this.addressName = address.getFormatted_address();
            // Both checks reduce to one rule: the page wraps to 0 once its first index,
            // pageIndex*5, reaches the number of days. With 8 days, page 1 starts at 5 and stays,
            // while page 2 would start at 10 and wraps to 0.
            if (((pageIndex - 1) * 5) >= weatherEntity.getDaily().getData().size()) {
                pageIndex = 0;
            } else {
                if ((pageIndex * 5) >= weatherEntity.getDaily().getData().size()) {
                    pageIndex = 0;
                }
            }
            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;
            // The last page is shifted back so it still fills five rows. With 8 days, page 1 runs
            // from 5 to 10, start moves to 5 - (10 - 7) = 2, and days 2 to 6 are added. With five
            // days or fewer it starts at 0.
            if (end >= weatherEntity.getDaily().getData().size()) {
                start = Math.max(0, start - (end - (weatherEntity.getDaily().getData().size() - 1)));
            }
            for (int i = start; i <= end; i++) {
                // Indexes from start to end inclusive are kept only when below size - 1, so the
                // last day is never added. Page 0 of 8 days adds days 0 to 5, which is six
                // entries.
                if (i < weatherEntity.getDaily().getData().size() - 1) {
                    newItems.add(toDailyItem(weatherEntity.getDaily().getData().get(i)));
                }
            }
        } else {
            // Six null rows make getViewAt draw dashes at every visible position.
            pageIndex = 0;
            for (int i = 0; i <= 5; i++) {
                newItems.add(null);
            }
        }
        dailyItems.addAll(newItems);
    }

}
