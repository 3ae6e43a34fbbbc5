package com.weather.local.forecast.channel.helper.radar;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.radar.RadarType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Strings for the radar page's query and JS API (W.store.set('overlay', id),
 * W.overlays.id.setMetric(m)), taken from the type list and the app's unit settings.
 */
public class RadarUtils {
    public static String defaultRadarType = "radar";

    private static final String[] TYPES = {"radar", "rain", "wind", "temp", "clouds", "pressure"};

    /** The page's overlay id; null, empty or unknown types give the default's. */
    public static String toOverlayId(String type) {
        for (String id : TYPES) {
            if (id.equalsIgnoreCase(type)) {
                return id;
            }
        }
        return defaultRadarType;
    }

    public static String getRadarTypeTitle(Context context, String type) {
        String id = toOverlayId(type);
        for (RadarType radarType : RadarTypeRepository.getRadarTypes(context)) {
            if (radarType.type.equals(id)) {
                return radarType.title;
            }
        }
        return "";
    }

    /** The unit for setMetric; "" when the overlay has none the page knows. */
    public static String getMetricParam(Context context, String type) {
        switch (toOverlayId(type)) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                switch (SharedPreference.getString(context, "WIND_SPEED_UNIT", "Kmh")) {
                    case "Kmh":
                        return "km/h";
                    case "Ms":
                        return "m/s";
                    case "Knot":
                        return "kt";
                    case "Mph":
                        return "mph";
                    default:
                        return "";
                }
            case "rain":
                return SharedPreference.getString(context, "PRECIPITATION_UNIT", "mm").equals("in") ? "in" : "mm";
            case "pressure":
                String pressure = SharedPreference.getString(context, "PRESSURE_UNIT", "mbar");
                return pressure.equals("inHg") || pressure.equals("mmHg") ? pressure : "hPa";
            default:
                return "";
        }
    }

    /** The tail of the first page URL: "" or "&metric=<unit>". */
    public static String getUrlParams(Context context, String type) {
        String metric = getMetricParam(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        try {
            return "&metric=" + URLEncoder.encode(metric, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
