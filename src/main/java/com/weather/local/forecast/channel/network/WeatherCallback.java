/*
 * Receives a weather reply tagged by RequestType, or an error code and message.
 */
package com.weather.local.forecast.channel.network;

public interface WeatherCallback {
    void onWeatherResult(RequestType requestType, String response, String tag);

    void onWeatherError(RequestType requestType, int errorCode, String message);
}
