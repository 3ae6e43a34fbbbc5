/*
 * Drives a one-row home-screen weather widget. updateWidget resolves the address assigned to a
 * widget id and shows placeholder views when none resolves; otherwise it starts a background load
 * of weather for that location. When the load finishes on the main thread, bindWeatherViews fills
 * the layout with local time, date, temperature and conditions, wires the next, previous, refresh
 * and settings taps, and pushes the views to AppWidgetManager. Display settings such as
 * timeFormat, temperatureUnit and addressCount, plus the pager used for lookups, are inherited
 * fields. Data older than thirty minutes, or missing data, triggers a refresh request through
 * startRefreshService.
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

public class WidgetProvider_5x1 extends BaseWidgetProvider {
  @Override public Class getWidgetClass() {
    return WidgetProvider_5x1.class;
  }

  /**
   * The first check that passes picks the layout, in the order full forecast, hourly list, then
   * daily list, with the plain 5x1 layout as the fallback. Because the checks take the context,
   * the same widget can switch layout between updates.
   */
  public int getLayoutId(Context context) {
    return fitsFullForecast(context) ? R.layout.view_widget_5x1_note8
        : fitsHourlyList(context) ? R.layout.view_widget_5x1_s8
            : fitsDailyList(context) ? R.layout.view_widget_5x1_hl : R.layout.view_widget_5x1;
  }

  @Override public int getRowCount() {
    return 1;
  }

  /**
   * Holds the most recent load started by updateWidget for any widget id. It is replaced on each
   * update, so only the latest task stays referenced here.
   */
  private LoadWeatherTask loadTask = null;

  /**
   * Builds the views shown when no address resolves for a widget. Data fields show dashes and the
   * icon is cloudy, while the date and time come from the device clock. Tapping opens settings. It
   * takes no weather data and starts no refresh.
   */
  public RemoteViews buildPlaceholderViews(Context context, final int appWidgetId) {
    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
    views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(),
        "EEE, " + WeatherUtils.getDateFormatPattern(context)));

    views.setTextViewText(R.id.tv_widget_hour_type, "");
    views.setTextViewText(R.id.tv_widget_temp_unit, "");
    views.setTextViewText(R.id.tv_widget_address_name, "--");
    views.setTextViewText(R.id.tv_widget_temperature, "--");
    views.setTextViewText(R.id.tv_widget_summary, "--");
    views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

    // With the 12h setting, the AM/PM marker goes into the same text as the hour here, whereas
    // bindWeatherViews splits it into tv_widget_hour_type.
    if (timeFormat.equals("12h")) {
      views.setTextViewText(R.id.tv_widget_hour,
          UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
    } else {
      views.setTextViewText(R.id.tv_widget_hour,
          UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
    }

    Intent setting_intent = new Intent(context, SettingActivity.class);
    // Using the widget id as the action makes each widget's intent distinct under
    // Intent.filterEquals. With the shared request code 0 and FLAG_UPDATE_CURRENT, one widget's
    // PendingIntent therefore does not replace another's extras.
    setting_intent.setAction(String.valueOf(appWidgetId));
    setting_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setting_intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pendingSetting =
        PendingIntent.getActivity(context, 0, setting_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.rl_widget, pendingSetting);

    return views;
  }

  @Override
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // The pager is created on first use and reused for every later update.
    if (pager == null) {
      pager = new WidgetDataManager();
    }

    int addressPos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
    Address address = pager.resolveAddress(context, addressPos, appWidgetId);
    // The layout is chosen here and carried into the task, so bindWeatherViews fills the layout
    // chosen when the update was requested.
    RemoteViews widgetView =
            new RemoteViews(context.getPackageName(), getLayoutId(context));

    if (address == null) {
      appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
    } else {
      // This key, built from latitude and longitude, identifies the location both for loading
      // weather and for the pendingAddressKeys check when no data comes back.
      String location_key = WeatherUtils.getAddressKey(
          address.getGeometry().getLocation().getLat(),
          address.getGeometry().getLocation().getLng());

      // loadTask is one field shared by every widget id this provider instance updates. Cancelling
      // it means AsyncTask skips onPostExecute for the older load, so a stale result cannot
      // overwrite a newer one. Only a load for this same widget id is cancelled.
      if (loadTask != null && loadTask.appWidgetId == appWidgetId) loadTask.cancel(true);
      loadTask = new LoadWeatherTask(context, appWidgetManager, appWidgetId, widgetView, address, location_key);
      loadTask.execute("");
    }
  }

  /**
   * Runs on the main thread from onPostExecute. Device time and date are written first so the
   * widget shows something even when weatherData is null. When data exists, they are then
   * overwritten with the location's clock.
   */
  private void bindWeatherViews(
          Context context, AppWidgetManager appWidgetManager, int appWidgetId,
          RemoteViews views, Address address, String locationKey, WeatherEntity weatherData) {

    views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
    views.setTextViewText(R.id.tv_widget_hour_type, "");

    if (timeFormat.equals("12h")) {
      views.setTextViewText(R.id.tv_widget_hour,
              UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
      views.setTextViewText(R.id.tv_widget_hour_type,
              UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
    }

    views.setTextViewText(R.id.tv_widget_date,
            formatDayHeader(context, TimeZone.getDefault().getID()));
    views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
    views.setImageViewResource(R.id.iv_default_background_widget,
            IconUtils.getBackgroundResource(""));
    boolean isLoading = false;
    if (weatherData != null) {
      int raw_offset = 0;
      try {
        // The current offset of the device (current address) or of the location's time zone wins
        raw_offset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
        // Worked example: an offset string of 5.5 parses to 19800000 ms, but the branches below
        // replace it with the zone's raw offset plus any DST savings whenever the two differ. If
        // parsing throws, raw_offset stays 0. If the zone lookup throws after parsing, the parsed
        // value is kept.
        if (address.isCurrentAddress) {
          int timeOffset = TimeZone.getDefault().getRawOffset();
          // DST savings are added only while the device zone is currently in daylight time; a zone
          // with raw offset 3600000 and savings 3600000 gives 7200000 in summer.
          if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeOffset += TimeZone.getDefault().getDSTSavings();
          }
          if (raw_offset != timeOffset) {
            raw_offset = timeOffset;
          }
        } else {
          // A non-current address uses the zone ID reported with the weather data, so the clock
          // follows the location rather than the device.
          TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
          int timeOffset = timeZone.getRawOffset();
          if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
            timeOffset += timeZone.getDSTSavings();
          }
          if (raw_offset != timeOffset) {
            raw_offset = timeOffset;
          }
        }
      } catch (Exception exp) {
        DebugLog.loge(exp);
      }

      views.setTextViewText(R.id.tv_widget_date,
              formatDayHeader(context, weatherData.getTimezone()));
      views.setTextViewText(R.id.tv_widget_hour,
              DateUtils.formatNow(raw_offset, "HH:mm"));
      views.setTextViewText(R.id.tv_widget_hour_type, "");
      if (timeFormat.equals("12h")) {
        views.setTextViewText(R.id.tv_widget_hour,
                DateUtils.formatNow(raw_offset, "hh:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type,
                DateUtils.formatNow(raw_offset, "a"));
      }
      views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

      views.setTextViewText(R.id.tv_widget_summary,
              WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
      views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherData.getCurrently().getSummary(),
              weatherData.getCurrently().getIcon()));
      views.setImageViewResource(R.id.iv_default_background_widget,
              IconUtils.getBackgroundResource(weatherData.getCurrently().getIcon()));

      // Values are treated as Fahrenheit. The Celsius branch rounds to a whole Fahrenheit number
      // before converting and rounds again after. Daily entry 0 supplies today's max and min.
      if (temperatureUnit.equals("C")) {
        views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(
                Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
        views.setTextViewText(R.id.tv_widget_temp_unit, "C");
        views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round
                (WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
        views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round
                (WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
      } else {
        views.setTextViewText(R.id.tv_widget_temperature,
                String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
        views.setTextViewText(R.id.tv_widget_temp_unit, "F");
        views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round
                (Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
        views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round
                (Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
      }

      // Clears any bitmap on the background image view so only the resource set above shows.
      views.setImageViewBitmap(R.id.iv_background_widget, null);

      StringBuilder conditionsText = new StringBuilder();
      if (!WeatherUtils.isPrecipTypeEmpty(context,
              weatherData.getCurrently().getPrecipType())) {
        conditionsText.append("(")
                .append(WeatherUtils.getPrecipTypeName(context,
                        weatherData.getCurrently().getPrecipType()))
                .append(")");
      }
      try {
        conditionsText.append(" ").append((int) (100.0f * Float.parseFloat(
                (weatherData.getCurrently().getPrecipProbability() == null ? "0"
                        : weatherData.getCurrently().getPrecipProbability()))));
      } catch (NumberFormatException nfe) {
        conditionsText.append(" 0");
      }
      conditionsText.append("%");
      // Data older than 1800000 ms (30 minutes) requests a refresh when the network is up; the
      // views bound above still show the older data meanwhile.
      long diff = System.currentTimeMillis() - weatherData.getUpdatedTime();
      if (diff >= 1800000L
              && UtilsLib.isNetworkConnect(context)) {
        startRefreshService(context, address, null);
      }
      isLoading = false;
    } else {
      // Skips the request when a refresh for this location key is already pending or there is no
      // network. isLoading becomes true only when a request is actually started, which later swaps
      // in the refresh animation.
      if (!WidgetStore.pendingAddressKeys.contains(locationKey)
              && UtilsLib.isNetworkConnect(context)) {
        startRefreshService(context, address, null);
        isLoading = true;
      }

      views.setTextViewText(R.id.tv_widget_address_name, "--");
      views.setTextViewText(R.id.tv_widget_summary, "--");
      views.setTextViewText(R.id.tv_temp_max, "--");
      views.setTextViewText(R.id.tv_temp_min, "--");
      views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
      views.setImageViewResource(R.id.iv_default_background_widget,
              IconUtils.getBackgroundResource(""));
      views.setTextViewText(R.id.tv_widget_temperature, "--");
      views.setTextViewText(R.id.tv_widget_temp_unit, "");
    }

    // Receivers must match these exact action strings; each PendingIntent is built with this
    // widget's id.
    PendingIntent pendingIntentNextWidget =
            createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_NEXT");
    PendingIntent pendingIntentPreviousWidget =
            createActionIntent(context, appWidgetId, "com.weather.local.forecast.channelWIDGET_PREVIOUS");
    PendingIntent pendingIntentRefreshWidget =
            createActionIntent(context, appWidgetId,
                    "com.weather.local.forecast.channelWIDGET_REFRESH");
    views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNextWidget);
    views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPreviousWidget);
    views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefreshWidget);
    views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
            createActionIntent(context, 11, "fake"));
    // The paging arrows appear only when more than one address is available.
    if (addressCount <= 1) {
      views.setViewVisibility(R.id.iv_next_widget, View.GONE);
      views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
    } else {
      views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
      views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
    }

    // A refresh already running for this widget swaps the refresh button for its animation.
    // isLoading below forces the animation even when WidgetStore reports no refresh.
    if (WidgetStore.isRefreshing(appWidgetId)) {
      views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
    }

    if (isLoading) {
      views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    }

    // Unlike the placeholder intent, this one carries the formatted address and adds
    // FLAG_ACTIVITY_CLEAR_TASK, so with NEW_TASK the settings screen starts in a fresh task for
    // this location.
    Intent setting_intent = new Intent(context, SettingActivity.class);
    setting_intent.setAction(String.valueOf(appWidgetId));
    setting_intent.putExtra("KEY_LOCATION_WIDGET",
            address.getFormatted_address());
    setting_intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pendingSetting = PendingIntent.getActivity(context, 0,
            setting_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.rl_widget, pendingSetting);

    // The user sees none of the changes bound above until this push of the whole view set.
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Loads weather off the main thread, then binds it back on the main thread. Its fields pin the
   * widget id, views, address and location key of the update that created it. updateWidget reads
   * appWidgetId to decide whether to cancel it.
   */
  private class LoadWeatherTask extends AsyncTask<String, String, WeatherEntity> {
    private Context context;
    private AppWidgetManager appWidgetManager;
    private int appWidgetId;
    private RemoteViews views;
    private Address address;
    private String location;

    public LoadWeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location) {
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.views = views;
      this.address = address;
      this.location = location;
    }

    @Override
    protected WeatherEntity doInBackground(String... strings) {
      return fetchWeather(strings);
    }

    @Override
    protected void onPostExecute(WeatherEntity weatherEntity) {
      onWeatherLoaded(weatherEntity);
    }

    /**
     * The string arguments are ignored; only the stored location key goes to the pager. A null
     * result is bound as the no-data state, which may start a refresh.
     */
    protected WeatherEntity fetchWeather(String... strings) {
      return pager.loadWeatherData(context, location);
    }

    /**
     * Runs from onPostExecute, which AsyncTask skips once the task is cancelled, so a cancelled
     * load never reaches bindWeatherViews.
     */
    protected void onWeatherLoaded(WeatherEntity weatherEntity) {
      bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, location, weatherEntity);
    }
  }
}
