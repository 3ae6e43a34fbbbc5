/*
 * Fetches forecast data for a coordinate pair and reports it to one WeatherCallback, with separate
 * paths for the current forecast and a historical forecast at a given time. getWeatherData and
 * getHourlyWeatherData skip the network when the last update is recent and otherwise call
 * requestWeather; requestHourlyWeather builds its time-based URL directly. Each path has an
 * in-flight flag that rejects overlapping calls, checks the reply for the keys "timezone" and
 * "hourly", and posts a 10-second timeout on a Handler created on first use. Every skip,
 * rejection, timeout or bad reply is reported as -101 with an empty message.
 */
package com.weather.local.forecast.channel.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.helper.WeatherUtils;

public class WeatherRequestManager {
    /**
     * Labels the results and errors of the main path. It defaults to WEATHER_REQUEST and is
     * replaced by the two-argument constructor's argument.
     */
    private RequestType requestType;
    private RequestType hourlyRequestType;
    /**
     * True from the start of a main-path request until its ResultCallback runs; setRequesting lets
     * callers set it directly.
     */
    private boolean requesting;
    private boolean requestingHourly;
    private WeatherCallback callback;
    /**
     * Returned as the third onWeatherResult argument on the main path; it stays "" until setTag is
     * called.
     */
    private String tag;
    Runnable timeoutRunnable;
    Runnable hourlyTimeoutRunnable;
    private Handler handler;
    /**
     * Each path has its own handler, created on its first request and bound to the Looper of the
     * thread that made it.
     */
    private Handler hourlyHandler;

    public WeatherRequestManager(RequestType requestType, WeatherCallback callback) {
        this.requestType = RequestType.WEATHER_REQUEST;
        this.hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
        this.requesting = false;
        this.requestingHourly = false;
        this.tag = "";
        // If the main request is still flagged after 10 seconds, this cancels queue entries tagged
        // "GET_WEATHER_DATA" and reports -101 under requestType.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(WeatherRequestManager.this.requesting) {
                    DebugLog.loge("Cancel get weather data");
                    BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA");
                    if(null != WeatherRequestManager.this.callback) {
                        WeatherRequestManager.this.callback.onWeatherError(WeatherRequestManager.this.requestType, -101, "");
                    }
                }

            }
        };
        this.hourlyTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(WeatherRequestManager.this.requestingHourly) {
                    DebugLog.loge("Cancel get weather data hourly");
                    BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA_HOURLY");
                    if(null != WeatherRequestManager.this.callback) {
                        WeatherRequestManager.this.callback.onWeatherError(WeatherRequestManager.this.hourlyRequestType, -101, "");
                    }
                }

            }
        };
        this.callback = callback;
        // Assigned last, overriding the default set at the top of this constructor.
        this.requestType = requestType;
    }

    /**
     * Identical to the constructor above, except that requestType keeps its WEATHER_REQUEST
     * default.
     */
    public WeatherRequestManager(WeatherCallback callback) {
        this.requestType = RequestType.WEATHER_REQUEST;
        this.hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
        this.requesting = false;
        this.requestingHourly = false;
        this.tag = "";
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(WeatherRequestManager.this.requesting) {
                    DebugLog.loge("Cancel get weather data");
                    BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA");
                    if(null != WeatherRequestManager.this.callback) {
                        WeatherRequestManager.this.callback.onWeatherError(WeatherRequestManager.this.requestType, -101, "");
                    }
                }

            }
        };
        this.hourlyTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(WeatherRequestManager.this.requestingHourly) {
                    DebugLog.loge("Cancel get weather data hourly");
                    BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA_HOURLY");
                    if(null != WeatherRequestManager.this.callback) {
                        WeatherRequestManager.this.callback.onWeatherError(WeatherRequestManager.this.hourlyRequestType, -101, "");
                    }
                }

            }
        };
        this.callback = callback;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void getWeatherData(double lat, double lon, long updatedTime) {
        DebugLog.loge("getWeatherData");
        // An updatedTime of 0 or less skips the freshness check entirely.
        if(updatedTime > 0L) {
            long currentTime = System.currentTimeMillis();
            // 900000 ms is 15 minutes. An update 10 minutes old (600000 ms) is rejected with -101
            // and no request, while one 20 minutes old (1200000 ms) goes on to the network.
            if(currentTime - updatedTime < 900000L) {
                Log.d(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(updatedTime, "HH:mm:ss"));
                if(null != this.callback) {
                    this.callback.onWeatherError(this.requestType, -101, "");
                }

                return;
            }
        }

        this.requestWeather(lat, lon);
    }

    public void getHourlyWeatherData(double lat, double lon, long updatedTime) {
        if(updatedTime > 0L) {
            long currentTime = System.currentTimeMillis();
            // 1800000 ms is 30 minutes, so an update 25 minutes old (1500000 ms) is rejected. The
            // error is labelled with requestType, not hourlyRequestType.
            if(currentTime - updatedTime < 1800000L) {
                Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(updatedTime, "HH:mm:ss"));
                if(null != this.callback) {
                    this.callback.onWeatherError(this.requestType, -101, "");
                }

                return;
            }
        }

        // The fetch goes through requestWeather, the same path and URL as getWeatherData.
        this.requestWeather(lat, lon);
    }

    private void requestWeather(double lat, double lon) {
        // An overlapping call gets -101 immediately rather than waiting; the request already in
        // flight continues.
        if(this.requesting) {
            if(null != this.callback) {
                this.callback.onWeatherError(this.requestType, -101, "");
            }

        } else {
            this.requesting = true;
            // The queue tag joins "GET_WEATHER_DATA" with the enum name, e.g.
            // "GET_WEATHER_DATAWEATHER_REQUEST", and force=true cancels any earlier request under
            // that tag.
            String url = UrlBuilder.buildForecastUrl(lat, lon);
            (new VolleyRequester()).requestString(url, "GET_WEATHER_DATA" + this.requestType.toString(), true, new ResultCallback() {
                @Override
                public void onResult(boolean success, Object obj) {
                    // The flag is cleared before the reply is checked, so the next call can
                    // proceed whatever the outcome.
                    WeatherRequestManager.this.requesting = false;
                    if(success) {
                        String response = String.valueOf(obj);
                        // A reply is accepted only if it contains both "timezone" and "hourly"; a
                        // body lacking either is reported as -101.
                        if(response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                            if(null != WeatherRequestManager.this.callback) {
                                WeatherRequestManager.this.callback.onWeatherResult(WeatherRequestManager.this.requestType, response, WeatherRequestManager.this.tag);
                            }

                            return;
                        }
                    }

                    if(null != WeatherRequestManager.this.callback) {
                        WeatherRequestManager.this.callback.onWeatherError(WeatherRequestManager.this.requestType, -101, "");
                    }

                }
            });
            // The handler is created lazily on the thread of the first request, which must have a
            // Looper.
            if(this.handler == null) {
                this.handler = new Handler();
            }

            // The previous timeout is removed before posting, so only one main-path timeout is
            // ever pending.
            this.handler.removeCallbacks(this.timeoutRunnable);
            this.handler.postDelayed(this.timeoutRunnable, 10000L);
        }
    }

    /**
     * This path has no freshness check. The update time goes into the URL and comes back as the
     * result tag through String.valueOf, so 42 would return the tag "42".
     */
    public void requestHourlyWeather(double lat, double lon, final long updateTime) {
        if(this.requestingHourly) {
            if(null != this.callback) {
                this.callback.onWeatherError(this.hourlyRequestType, -101, "");
            }

        } else {
            this.requestingHourly = true;
            // The time is passed on as given to the historical forecast URL.
            String url = UrlBuilder.buildHistoryForecastUrl(lat, lon, updateTime);
            (new VolleyRequester()).requestString(url, "GET_WEATHER_DATA" + this.hourlyRequestType.toString(), true, new ResultCallback() {
                @Override
                public void onResult(boolean success, Object obj) {
                    WeatherRequestManager.this.requestingHourly = false;
                    if(success) {
                        String response = String.valueOf(obj);
                        if(response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                            if(null != WeatherRequestManager.this.callback) {
                                // The tag lets callers tell which requested time a reply answers.
                                WeatherRequestManager.this.callback.onWeatherResult(WeatherRequestManager.this.hourlyRequestType, response, String.valueOf(updateTime));
                            }

                            return;
                        }
                    }

                    if(null != WeatherRequestManager.this.callback) {
                        WeatherRequestManager.this.callback.onWeatherError(WeatherRequestManager.this.hourlyRequestType, -101, "");
                    }

                }
            });
            if(this.hourlyHandler == null) {
                this.hourlyHandler = new Handler();
            }

            // A separate handler and runnable keep this timeout independent of the main path's
            // timeout.
            this.hourlyHandler.removeCallbacks(this.hourlyTimeoutRunnable);
            this.hourlyHandler.postDelayed(this.hourlyTimeoutRunnable, 10000L);
        }
    }
}
