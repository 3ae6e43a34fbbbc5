/*
 * Builds request URLs. buildIpFindUrl targets the IP lookup host directly, with the key as its
 * auth parameter. Every other builder writes a parameter string of version, type, app_id and a
 * target request URL, encodes the whole string with WeatherUtils.encodeParams, and appends it as
 * the param value of the api.php path on the API base. Both bases come from system properties when
 * those are set, otherwise from the built-in defaults. The type value differs per builder: 1 for
 * the key lookup, 4 for both geocode forms, 2 for the forecast and 5 for the historical forecast.
 */
package com.weather.local.forecast.channel.network;

import com.utility.DebugLog;
import com.weather.local.forecast.channel.helper.WeatherUtils;

public class UrlBuilder {
    public UrlBuilder() {
    }

    public static String buildIpFindUrl(String apiKey) {
        // The key is appended as given, with no encoding.
        return System.getProperty("weather.ipfind.base", "https://ipfind.co") + "/me?auth=" + apiKey;
    }

    public static String buildIpLookupUrl() {
        StringBuilder params = new StringBuilder();
        params.append("version=1&");
        params.append("type=1");
        params.append("&app_id=");
        params.append("YOUR_APP_ID");
        params.append("&request=");
        params.append("https://ipfind.co/me?auth=SERVER_KEY");
        String encodedParams = WeatherUtils.encodeParams(params.toString());
        // The log shows the parameter string before encoding; the returned URL carries only the
        // encoded form.
        DebugLog.logd("URL: " + params.toString());
        // trim applies to the joined URL, so only whitespace at its very start or end is removed.
        return (System.getProperty("weather.api.base", "https://api.weather-service.example") + "/api.php?param=" + encodedParams).trim();
    }

    public static String buildGeocodeUrl(double latitude, double longitude) {
        StringBuilder params = new StringBuilder();
        params.append("version=1&");
        params.append("type=4");
        params.append("&app_id=");
        params.append("YOUR_APP_ID");
        params.append("&request=");
        params.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Doubles are appended via Double.toString. Latitude 21.0285 and longitude 105.8542 give
        // "latlng=21.0285,105.8542", while magnitudes below 0.001 print in E notation, so 0.0001
        // becomes "1.0E-4".
        params.append("latlng=");
        params.append(latitude);
        params.append(",");
        params.append(longitude);
        params.append("&key=SERVER_KEY");
        String encodedParams = WeatherUtils.encodeParams(params.toString());
        DebugLog.logd("URL: " + params.toString());
        return (System.getProperty("weather.api.base", "https://api.weather-service.example") + "/api.php?param=" + encodedParams).trim();
    }

    public static String buildAddressGeocodeUrl(String address) {
        StringBuilder params = new StringBuilder();
        params.append("version=1&");
        params.append("type=4");
        params.append("&app_id=");
        params.append("YOUR_APP_ID");
        params.append("&request=");
        params.append("https://maps.googleapis.com/maps/api/geocode/json?");
        params.append("address=");
        // The address goes through WeatherUtils.encodeUrl on its own before the whole parameter
        // string goes through encodeParams, so it is encoded twice.
        params.append(WeatherUtils.encodeUrl(address));
        params.append("&key=SERVER_KEY");
        String encodedParams = WeatherUtils.encodeParams(params.toString());
        DebugLog.logd("URL: " + params.toString());
        return (System.getProperty("weather.api.base", "https://api.weather-service.example") + "/api.php?param=" + encodedParams).trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        StringBuilder params = new StringBuilder();
        params.append("version=1&");
        params.append("type=2");
        params.append("&app_id=");
        params.append("YOUR_APP_ID");
        params.append("&request=");
        // The coordinates form the last path segment as "lat,lon".
        params.append("https://api.forecast.io/forecast/SERVER_KEY/");
        params.append(latitude);
        params.append(",");
        params.append(longitude);
        String encodedParams = WeatherUtils.encodeParams(params.toString());
        DebugLog.logd("URL: " + params.toString());
        return (System.getProperty("weather.api.base", "https://api.weather-service.example") + "/api.php?param=" + encodedParams).trim();
    }

    public static String buildHistoryForecastUrl(double latitude, double longitude, long time) {
        StringBuilder params = new StringBuilder();
        params.append("version=1&");
        params.append("type=5");
        params.append("&app_id=");
        params.append("YOUR_APP_ID");
        params.append("&request=");
        params.append("https://api.forecast.io/forecast/SERVER_KEY/");
        params.append(latitude);
        params.append(",");
        params.append(longitude);
        // A third comma-separated value is added to the path: the time as given by the caller,
        // e.g. "21.0285,105.8542,<time>".
        params.append(",");
        params.append(time);
        String encodedParams = WeatherUtils.encodeParams(params.toString());
        DebugLog.logd("URL: " + params.toString());
        return (System.getProperty("weather.api.base", "https://api.weather-service.example") + "/api.php?param=" + encodedParams).trim();
    }
}
