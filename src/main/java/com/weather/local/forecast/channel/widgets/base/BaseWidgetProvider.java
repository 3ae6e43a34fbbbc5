/*
 * Base for home-screen widget providers that adapt their layout to the height the launcher grants.
 * onAppWidgetOptionsChanged stores the maximum height under a key chosen by getRowCount. The
 * fitsDailyList, fitsHourlyList and fitsFullForecast checks then read that value back against
 * rising thresholds. onUpdate loads the address count and unit preferences into fields, then hands
 * each widget id to the subclass's updateWidget. onReceive handles custom broadcasts built by
 * createActionIntent: paging addresses, refreshing data, or advancing the hourly and daily lists.
 * Shared state lives in SharedPreference keys and WidgetStore's static collections.
 */
package com.weather.local.forecast.channel.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.WindSpeed;
import com.weather.local.forecast.channel.service.WidgetService;
import com.weather.local.forecast.channel.widgets.WidgetDataManager;
import com.weather.local.forecast.channel.widgets.WidgetStore;
import com.weather.local.forecast.channel.widgets.hourly.WidgetDailyService;
import com.weather.local.forecast.channel.widgets.hourly.WidgetHourlyService;

/**
 * Subclasses supply the provider class, the per-widget drawing and the row count; the row count
 * selects both the preference key and the height thresholds used throughout.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Created on first use in onReceive, so it stays null until a custom action arrives.
     */
    protected WidgetDataManager pager;
    /**
     * Holds "C" or "F"; this default applies until loadUnitPreferences runs during onUpdate.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Set from the size of the stored address list at the start of every onUpdate.
     */
    protected int addressCount = 0;

    /**
     * Returns the class associated with the given widget AppWidgetProvider
     */
    public abstract Class getWidgetClass();

    public abstract void updateWidget(Context context,
                                      AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Only 1 to 4 are recognised; for any other value nothing is stored on resize and every fit
     * check returns false.
     */
    public abstract int getRowCount();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Each cast unboxes an Integer, so the options bundle must carry both keys; maxWidth is
        // only logged.
        int maxWidth = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // The large-resolution cutoffs match fitsHourlyList: for two rows, a max height of 230
        // gives 230 >= 224, so the flag is true, while 200 clears it.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        }
        // Redraws all widgets so their layouts pick up the newly stored height and resolution
        // flag.
        WeatherUtils.updateWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");

    }

    /**
     * Whether the stored max height for this row count reaches the first threshold.
     */
    protected boolean fitsDailyList(Context context) {
        // These are the lowest thresholds of the three checks; with no stored height the default
        // of 1 fails every one, so only the model-prefix test can pass, and it applies to one and
        // two rows only.
        String model = Build.MODEL;
        if (getRowCount() == 1) {
            // Example: a one-row widget with a stored height of 95 passes here (95 >= 89) but
            // fails fitsHourlyList (95 < 100).
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || model.startsWith("SM-G950F"));
        } else if (getRowCount() == 2) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || model.startsWith("SM-G950F"));
        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308);
        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417);
        }
        return false;
    }

    /**
     * Whether the stored max height for this row count reaches the second threshold.
     */
    protected boolean fitsHourlyList(Context context) {
        // These cutoffs are the same ones onAppWidgetOptionsChanged uses to set the
        // large-resolution flag.
        if (getRowCount() == 1) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100);
        } else if (getRowCount() == 2) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224);
        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345);
        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468);
        }
        return false;
    }

    /**
     * Whether the stored max height for this row count reaches the third threshold.
     */
    protected boolean fitsFullForecast(Context context) {
        // Highest thresholds: a three-row widget stored at 400 passes the daily check (>= 308) and
        // the hourly check (>= 345) but not this one (>= 415).
        if (getRowCount() == 1) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125);
        } else if (getRowCount() == 2) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270);
        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415);
        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560);
        }
        return false;
    }

    protected String formatDayHeader(Context context, String dateFormat) {
        StringBuilder sb = new StringBuilder();
        // The "EEE" pattern gives the short weekday name, which is compared as a prefix with the
        // date formatted through DateUtils.
        String dayOfWeek = WeatherUtils.formatTime(System.currentTimeMillis(), "EEE");
        String tempDate = DateUtils.formatInTimeZone(context, System.currentTimeMillis(), dateFormat);
        // Prefix the day of the week unless the formatted date already starts with it
        if (!tempDate.startsWith(dayOfWeek)) {
            // If the formatted date lacks the weekday, the result becomes "weekday, date";
            // otherwise the date is used unchanged.
            sb.append(dayOfWeek).append(", ");
        }
        sb.append(tempDate);
        return sb.toString().trim();
    }

    public static String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder sb = new StringBuilder();

        // The preference is read again in each branch, with km/h as the default when it is unset;
        // a value matching none of the four units prints the raw speed rounded, with no
        // conversion, under the miles label.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            // Math.round on a double returns a long, so the speed is shown as a whole number.
            sb.append(String.valueOf(Math.round(WeatherUtils.toKmh(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toMs(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toKnots(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toFts(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_fts));
        } else {
            sb.append(String.valueOf(Math.round(windSpeed)));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_mi));
        }
        return sb.toString().trim();
    }

    /**
     * Picks the base icon from the distance string, then swaps in the humidity drawable when the
     * name contains "Humid"; the match is case-sensitive.
     */
    public static int getWeatherIcon(String iconName, String distance) {
        int iconId = WeatherUtils.getWeatherIcon(distance);
        if (iconName.contains("Humid")) {
            iconId = R.drawable.humidity;
        }
        return iconId;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Both fields are refreshed before the loop so that every updateWidget call sees current
        // values.
        addressCount = ApplicationModules.getAddressList(context).size();
        loadUnitPreferences(context);
        // loop through each widget that should be refreshed
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // The catch keeps one failing widget from stopping the rest from updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The super call goes first so that standard widget broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged; only intents carrying extras go on to custom handling.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = "";
        // This stays -1 when the intent carries no widget id extra.
        int appWidgetId = -1;

        if (extras.containsKey("com.weather.local.forecast.channelWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.weather.local.forecast.channelWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // An empty action means the broadcast was not one of the custom widget actions.
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (pager == null) {
                pager = new WidgetDataManager();
            }

            // The action strings are all distinct, so at most one branch runs per broadcast.
            if (action.equals("com.weather.local.forecast.channelWIDGET_NEXT")) {
                pager.nextAddress(context, appWidgetId, getWidgetClass());
            }
            if (action.equals("com.weather.local.forecast.channelWIDGET_PREVIOUS")) {
                pager.previousAddress(context, appWidgetId, getWidgetClass());
            }
            if (action.equals("com.weather.local.forecast.channelWIDGET_REFRESH")) {
                // A refresh drops the widget's address from the pending set and stores the mapping
                // again. It then redraws all widgets and starts the service with only the address
                // id, passing a null Address.
                String addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);
                if (WidgetStore.pendingAddressKeys.contains(addressId)) {
                    WidgetStore.pendingAddressKeys.remove(addressId);
                }
                WidgetStore.setWidgetAddressId(appWidgetId, addressId);
                WeatherUtils.updateWidgets(context);
                startRefreshService(context, null, addressId);
            }
            // These two actions have a dot before WIDGET, unlike the others. Each records the
            // widget id as a string in a static set and redraws just that widget.
            if (action.equals("com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT")) {
                WidgetStore.hourlyNextWidgetIds.add(String.valueOf(appWidgetId));
                WeatherUtils.updateWidget(context, appWidgetId);
            }
            if (action.equals("com.weather.local.forecast.channel.WIDGET_DAILY_NEXT")) {
                WidgetStore.dailyNextWidgetIds.add(String.valueOf(appWidgetId));
                WeatherUtils.updateWidget(context, appWidgetId);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(final Context context, RemoteViews views, int appWidgetId) {
        Intent daily = new Intent(context, WidgetDailyService.class);
        daily.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so encoding the intent, id included, into its data
        // URI keeps each widget's adapter intent distinct. This stops the platform from sharing
        // one RemoteViewsService factory across widgets.
        daily.setData(Uri.parse(daily.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_daily_list, daily);
        // The empty layout is shown whenever a list adapter has no items.
        views.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        Intent hourly = new Intent(context, WidgetHourlyService.class);
        hourly.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourly.setData(Uri.parse(hourly.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_hourly_list, hourly);
        views.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    protected void loadUnitPreferences(Context context) {
        // Both formats come from WeatherUtils and are cached in fields that subclasses read while
        // drawing.
        timeFormat = WeatherUtils.is12HourFormat(context) ? "12h" : "24h";
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
    }

    /**
     * Create the action intent
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId,
                                               String action) {
        // An explicit component of the concrete subclass routes the broadcast back to that
        // subclass's onReceive.
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.weather.local.forecast.channelWIDGET_ACTION", action);
        // onReceive reads the action from the extra, not from getAction. The widget id is appended
        // here so that each widget and action pair yields a distinct intent; for action NEXT and
        // id 7 the intent action ends in "WIDGET_NEXT7".
        intent.setAction(action + String.valueOf(appWidgetId));
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that matched would share one
        // PendingIntent and have their extras overwritten, which the unique action prevents.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Starts the refresh service
     */
    protected void startRefreshService(Context context, Address address, String addressID) {
        try {
            // Start the refresh service
            Intent intent = new Intent(context, WidgetService.class);
            // The refresh marker extra is set alongside the address; the Address may be null, as
            // when this is called from onReceive.
            intent.putExtra("com.weather.local.forecast.channelWIDGET_REFRESH", "com.weather.local.forecast.channelWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ENTITY", address);
            intent.putExtra("ADDRESS_ENTITY_ID", addressID);
            WidgetService.startRefreshService(context, intent);

        } catch (Exception ex) {
            // Any failure to start the service is logged and swallowed, so a refresh request
            // cannot crash the broadcast.
            DebugLog.loge(ex);
        }
    }
}
