/*
 * Wraps Volley GET requests in four variants that differ in how replies reach the caller.
 * requestString and requestWithContext report to a ResultCallback, while requestWeather and
 * requestWeatherTagged report to a WeatherCallback together with a RequestType. Each builds a
 * StringRequest that decodes the body as UTF-8 and disables caching. Each can cancel earlier
 * requests under the same tag first, then adds the request to the application's shared queue under
 * that tag. LocationFinder and WeatherRequestManager reuse those tags to cancel requests from
 * their own timeouts.
 */
package com.weather.local.forecast.channel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.helper.WeatherUtils;

public class VolleyRequester {
    public VolleyRequester() {
    }

    /**
     * On success the body is decoded and delivered as a String. On failure the VolleyError object
     * itself is delivered, so callers that call String.valueOf on the result get the error's text.
     */
    public void requestString(String url, String tag, boolean force, final ResultCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The raw text goes through WeatherUtils.decodeResponse before it is logged and
                // delivered; a null result is delivered as an empty string.
                String response = WeatherUtils.decodeResponse(s);
                DebugLog.logd("response: " + response);
                if(null != callback) {
                    callback.onResult(true, response == null?"":response);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(null != callback) {
                    // Errors arrive with success false, carrying the VolleyError itself.
                    callback.onResult(false, volleyError);
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Bytes are decoded as UTF-8 whatever charset the response headers declare.
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // DefaultRetryPolicy(5000, 0, 0f) gives a 5000 ms timeout, zero retries and no backoff, so
        // a slow server fails once with TimeoutError after 5 seconds. That is shorter than the
        // 10-second timeouts that LocationFinder and WeatherRequestManager post.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        // Responses are not cached, so every call reaches the network.
        request.setShouldCache(false);

        try {
            // With force, every queued or running request with this tag is cancelled first. Two
            // forced calls with "REQUEST_TAG_GET_KEY" leave only the second, and Volley delivers
            // nothing for a cancelled request, so the first callback never runs.
            if(force) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            // If queueing throws, the exception is ignored and no callback follows.
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Same setup as requestString, but a reply goes to onWeatherResult with an empty tag, and
     * failures become numeric codes for onWeatherError.
     */
    public void requestWeather(String url, String tag, boolean force, final WeatherCallback callback, final RequestType requestType) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Unlike requestString, the decoded text is passed on without replacing a null
                // with an empty string.
                String response = WeatherUtils.decodeResponse(s);
                DebugLog.logd("response: " + response);
                if(null != callback) {
                    callback.onWeatherResult(requestType, response, "");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Each error is logged before it is mapped to a code.
                Log.e("VolleyError", volleyError.toString());
                if(null != callback) {
                    // Volley errors map to codes: timeout 408, no connection 201, auth 401, server
                    // 100, other network 102, parse 103, any other error 102. NoConnectionError is
                    // a NetworkError, so it must be tested first.
                    if(volleyError instanceof TimeoutError) {
                        callback.onWeatherError(requestType, 408, "Network Error");
                    } else if(volleyError instanceof NoConnectionError) {
                        callback.onWeatherError(requestType, 201, "Network Error");
                    } else if(volleyError instanceof AuthFailureError) {
                        callback.onWeatherError(requestType, 401, "Network Error");
                    } else if(volleyError instanceof ServerError) {
                        callback.onWeatherError(requestType, 100, "Network Error");
                    } else if(volleyError instanceof NetworkError) {
                        callback.onWeatherError(requestType, 102, "Network Error");
                    } else if(volleyError instanceof ParseError) {
                        callback.onWeatherError(requestType, 103, "Network Error");
                    } else {
                        callback.onWeatherError(requestType, 102, "Network Error");
                    }
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        request.setShouldCache(false);

        try {
            if(force) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Same as requestWeather, except the caller's extra string is returned as the third
     * onWeatherResult argument, letting the caller match a reply to its request.
     */
    public void requestWeatherTagged(String url, String tag, boolean force, final WeatherCallback callback, final RequestType requestType, final String extra) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The body is decoded once for the log and again for the callback.
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(s));
                if(null != callback) {
                    callback.onWeatherResult(requestType, WeatherUtils.decodeResponse(s), extra);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if(null != callback) {
                    // Same code mapping as requestWeather.
                    if(volleyError instanceof TimeoutError) {
                        callback.onWeatherError(requestType, 408, "Network Error");
                    } else if(volleyError instanceof NoConnectionError) {
                        callback.onWeatherError(requestType, 201, "Network Error");
                    } else if(volleyError instanceof AuthFailureError) {
                        callback.onWeatherError(requestType, 401, "Network Error");
                    } else if(volleyError instanceof ServerError) {
                        callback.onWeatherError(requestType, 100, "Network Error");
                    } else if(volleyError instanceof NetworkError) {
                        callback.onWeatherError(requestType, 102, "Network Error");
                    } else if(volleyError instanceof ParseError) {
                        callback.onWeatherError(requestType, 103, "Network Error");
                    } else {
                        callback.onWeatherError(requestType, 102, "Network Error");
                    }
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        request.setShouldCache(false);

        try {
            if(force) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * The non-empty body is delivered raw, without decodeResponse. An empty or null body is
     * reported as a failure with "Server error". Errors are turned into text with String.valueOf,
     * so the result object here is always a String.
     */
    public void requestWithContext(Context context, String url, String tag, boolean force, final ResultCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if(null != s && !s.isEmpty()) {
                    if(null != callback) {
                        callback.onResult(true, s);
                    }

                } else if(null != callback) {
                    callback.onResult(false, "Server error");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(null != callback) {
                    callback.onResult(false, String.valueOf(volleyError));
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // No retry policy is set here, so Volley's default policy applies rather than the
        // 5-second, no-retry one used by the other variants.
        request.setShouldCache(false);

        try {
            if(force) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
            ;
        }

    }
}
