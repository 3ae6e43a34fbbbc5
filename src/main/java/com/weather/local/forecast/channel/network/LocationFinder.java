/*
 * Finds the device's location by IP in two steps. If no lookup key is stored yet, it first fetches
 * one and saves it through PreferenceHelper; it then requests the lookup with that key and hands
 * the reply to the WeatherCallback. A Handler guards each step with a 10-second timeout runnable
 * that cancels the step's request by its queue tag and reports error -101. The volatile flags
 * locating, keyReady and networkIdle are read by both the request callbacks and the timeouts, and
 * each new step removes both runnables before posting its own, so at most one timeout is pending.
 */
package com.weather.local.forecast.channel.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.database.PreferenceHelper;

public class LocationFinder {
    private WeatherCallback callback;
    /**
     * Set in fetchApiKey and never cleared, so each instance fetches the key at most once. Later
     * calls with no stored key go straight on to the lookup.
     */
    private boolean keyRequested = false;
    private RequestType locationType;
    /**
     * Shared by every instance and by both steps: 10000 ms, that is 10 seconds.
     */
    private static int timeoutMs = 10000;
    /**
     * locating stays true while either step runs. keyReady is false only while the key fetch is
     * pending, and networkIdle is false only while the lookup is pending. Each timeout acts only
     * if its own flag still shows the step pending.
     */
    private volatile boolean locating;
    private volatile boolean keyReady;
    private volatile boolean networkIdle;
    private Handler handler;
    Runnable networkTimeout;
    Runnable keyTimeout;

    public LocationFinder(WeatherCallback callback) {
        this.locationType = RequestType.CURRENT_LOCATION_IP;
        this.locating = false;
        this.keyReady = true;
        this.networkIdle = true;
        // Runs 10 seconds after a lookup starts and does nothing if the reply already arrived and
        // set networkIdle back to true.
        this.networkTimeout = new Runnable() {
            @Override
            public void run() {
                if(!LocationFinder.this.networkIdle) {
                    DebugLog.loge("Cancel get location from network");
                    // The cancelled request never answers, so its state is reset here.
                    LocationFinder.this.locating = false;
                    LocationFinder.this.networkIdle = true;
                    BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                    if(null != LocationFinder.this.callback) {
                        LocationFinder.this.callback.onWeatherError(LocationFinder.this.locationType, -101, "Detect current location failed.");
                    }
                }

            }
        };
        this.keyTimeout = new Runnable() {
            @Override
            public void run() {
                // Mirrors networkTimeout for the key step. keyRequested stays true afterwards, so
                // the next findLocation call skips the key fetch.
                if(!LocationFinder.this.keyReady) {
                    DebugLog.loge("Cancel get API key");
                    LocationFinder.this.locating = false;
                    LocationFinder.this.keyReady = true;
                    BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                    if(null != LocationFinder.this.callback) {
                        LocationFinder.this.callback.onWeatherError(LocationFinder.this.locationType, -101, "Detect current location failed.");
                    }
                }

            }
        };
        this.callback = callback;
        // new Handler() binds to the constructing thread's Looper, so that thread needs one, and
        // both timeouts run on it.
        this.handler = new Handler();
    }

    public boolean isLocating() {
        return this.locating;
    }

    /**
     * A null context returns without any callback. Otherwise a missing key leads to fetchApiKey,
     * which calls back into this method once the key arrives.
     */
    public void findLocation(final Context context) {
        if(context == null) {
            return;
        }
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if(apiKey.isEmpty() && !this.keyRequested) {
            this.fetchApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");
            // Both flags are set before the request is queued, so a timeout that fires at any
            // later point sees the lookup as pending.
            this.networkIdle = false;
            this.locating = true;
            // force=true on the request below cancels any earlier lookup still queued under the
            // same tag.
            String url = UrlBuilder.buildIpFindUrl(apiKey);
            (new VolleyRequester()).requestWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResultCallback() {
                @Override
                public void onResult(boolean success, Object obj) {
                    // Flags and both timeouts are cleared first, whatever the outcome, so the
                    // timeout cannot report a second error for this lookup.
                    LocationFinder.this.locating = false;
                    LocationFinder.this.networkIdle = true;
                    LocationFinder.this.handler.removeCallbacks(LocationFinder.this.networkTimeout);
                    LocationFinder.this.handler.removeCallbacks(LocationFinder.this.keyTimeout);
                    if(success) {
                        String response = String.valueOf(obj);
                        // A successful reply counts only if its text contains "country_code". Any
                        // other text falls through to the error report below. An accepted reply is
                        // passed on raw with an empty tag.
                        if(response.contains("country_code")) {
                            LocationFinder.this.callback.onWeatherResult(LocationFinder.this.locationType, String.valueOf(obj), "");
                            return;
                        }
                    }

                    if(null != LocationFinder.this.callback) {
                        LocationFinder.this.callback.onWeatherError(LocationFinder.this.locationType, -101, "Detect current location failed.");
                    }

                }
            });

            try {
                // Both runnables are removed before the lookup timeout is posted, leaving exactly
                // one pending.
                this.handler.removeCallbacks(this.networkTimeout);
                this.handler.removeCallbacks(this.keyTimeout);
                this.handler.postDelayed(this.networkTimeout, timeoutMs);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Fetches the lookup key. On a valid reply it stores the key and restarts findLocation; on any
     * failure it clears locating and reports -101.
     */
    private void fetchApiKey(final Context context) {
        this.keyRequested = true;
        this.keyReady = false;
        this.locating = true;
        String url = UrlBuilder.buildIpLookupUrl();
        (new VolleyRequester()).requestString(url, "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object obj) {
                // locating is left true on the valid path because findLocation sets it again for
                // the lookup.
                LocationFinder.this.keyReady = true;
                LocationFinder.this.handler.removeCallbacks(LocationFinder.this.networkTimeout);
                LocationFinder.this.handler.removeCallbacks(LocationFinder.this.keyTimeout);
                if(success) {
                    String apiKey = String.valueOf(obj);
                    DebugLog.loge("apiKey received");
                    // Text naming a Volley class or containing "Exception" is rejected, as is an
                    // empty body.
                    if(!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")) {
                        // The key is written only when it differs from the stored one.
                        if(!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }

                        // keyRequested is now true, so this call goes directly to the lookup
                        // rather than fetching the key again.
                        LocationFinder.this.findLocation(context);
                    } else if(null != LocationFinder.this.callback) {
                        LocationFinder.this.locating = false;
                        LocationFinder.this.callback.onWeatherError(LocationFinder.this.locationType, -101, "Detect current location failed.");
                    }
                } else {
                    LocationFinder.this.locating = false;
                    if(null != LocationFinder.this.callback) {
                        LocationFinder.this.callback.onWeatherError(LocationFinder.this.locationType, -101, "Detect current location failed.");
                    }
                }

            }
        });

        try {
            this.handler.removeCallbacks(this.networkTimeout);
            this.handler.removeCallbacks(this.keyTimeout);
            // The key step gets its own 10-second timeout in place of any lookup timeout.
            this.handler.postDelayed(this.keyTimeout, timeoutMs);
        } catch (Exception e) {
        }

    }
}
