/*
 * Maps the forecast's icon codes to background drawables with a string switch. The null check
 * comes first because switching on a null String throws NullPointerException.
 */
package com.weather.local.forecast.channel.helper;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;

/**
 * Backgrounds of the widgets, news cards and app pages, one per API icon code.
 */
public class IconUtils {

    /** Unknown, empty or null codes give the partly-cloudy-day background. */
    public static int getBackgroundResource(String icon) {
        if (icon == null) {
            return R.drawable.partly_cloudy_day_widget_bg;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            // Codes without a case, such as "partly-cloudy-day", "hail" or "thunderstorm", land
            // here.
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }
}
