/*
 * Keeps the weather-news feature's state in preferences and starts or stops the service and screen
 * receiver that go with it. A boolean flag holds whether the feature is on; setWeatherNewsEnabled
 * writes it, posts WEATHER_NEWS_STATUS_CHANGED on the default EventBus and starts or stops
 * ScreenService to match. The date of the last showing is stored as a dd/MM/yyyy string and
 * compared with today's date to allow one showing per day. A counter of turn-off taps decides how
 * long the turn-off description stays visible.
 */
package com.weather.local.forecast.channel.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Event;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsUtils {
    /**
     * Only the receiver from the latest register call is held, and only that one can be
     * unregistered.
     */
    private static ScreenStateReceiver screenStateReceiver;

    public static void markWeatherNewsShownToday(Context context) {
        // isFeatureAvailable compares this exact string with today's date, so both places must
        // format with the same dd/MM/yyyy pattern.
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    public static void increaseCountTurnOffDescription(Context context) {
        // A missing counter reads as 0, so the first call stores 1.
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static void setWeatherNewsEnabled(Context context, boolean status) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", status);
        // The event is posted before the service is started or stopped, so subscribers see the new
        // flag before the service change happens.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (status) {
            startScreenService(context);
        } else {
            stopScreenService(context);
        }
    }

    /**
     * Whether the weather news is switched on (setWeatherNewsEnabled).
     */
    public static boolean isWeatherNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", false);
    }

    /**
     * Listens for screen on and off broadcasts; any failure during registration is printed and
     * ignored.
     */
    public static void registerScreenStateReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no receiver is held; the field is cleared only after unregisterReceiver
     * returns.
     */
    public static void unregisterScreenStateReceiver(Context context) {
        try {
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void startScreenService(Context context) {
        // Stopping first means each call starts the service fresh rather than leaving an earlier
        // instance running.
        stopScreenService(context);
        context.startService(new Intent(context, ScreenService.class));
    }

    public static void stopScreenService(Context context) {
        context.stopService(new Intent(context, ScreenService.class));
    }

    /**
     * Switched on and not yet shown today (markWeatherNewsShownToday).
     */
    public static boolean isFeatureAvailable(Context context) {
        return isWeatherNewsEnabled(context) && !UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy")
                .equals(SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", ""));
    }

    // The turn-off description is shown until the user has dismissed it 10 times.
    public static boolean canShowTurnOffDescription(Context context) {
        int countClickTurnOff = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        return countClickTurnOff < 10;
    }

}
