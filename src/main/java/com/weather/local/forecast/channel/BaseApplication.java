/*
 * Application subclass that, on process start, registers a screen-state receiver and a clock
 * receiver for widgets, unless it finds it has no resources, in which case it kills its own
 * process. It also keeps a static reference to itself, set in onCreate, and lazily builds one
 * Volley request queue that callers reach through addToRequestQueue.
 */
package com.weather.local.forecast.channel;

import android.os.Process;
import android.text.TextUtils;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.utility.DebugLog;
import com.weather.local.forecast.channel.news.WeatherNewsUtils;
import com.weather.local.forecast.channel.widgets.WidgetStore;

public class BaseApplication extends androidx.multidex.MultiDexApplication {
    public static final String TAG = "BaseApplication";

    private RequestQueue requestQueue;

    private static BaseApplication instance;
    /**
     * Process-wide switch changed only through enable and disable; it starts false.
     */
    private static boolean enabled = false;

    public BaseApplication() {
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Created on the first call from the application context, then reused, so every request shares
     * one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one falls back to TAG as the
     * request tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Returning here skips all receiver registration when the process is being killed.
        if (killIfReplacing()) return;
        try {
            WeatherNewsUtils.unregisterScreenStateReceiver(BaseApplication.this);
        } catch (Exception ignored) {
        }
        // Each receiver is unregistered before it is registered again; exceptions from the first
        // unregister are swallowed so they cannot stop the registration.
        WeatherNewsUtils.registerScreenStateReceiver(BaseApplication.this);
        WidgetStore.unregisterClockReceiver(BaseApplication.this);
        WidgetStore.registerClockReceiver(BaseApplication.this);
    }

    private boolean killIfReplacing() {
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
