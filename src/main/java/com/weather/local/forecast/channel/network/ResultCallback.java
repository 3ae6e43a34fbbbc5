/*
 * Callback for a plain request: a success flag plus the body or an error value.
 */
package com.weather.local.forecast.channel.network;

public interface ResultCallback {
    void onResult(boolean success, Object result);
}
