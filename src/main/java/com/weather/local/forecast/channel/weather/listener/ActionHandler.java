package com.weather.local.forecast.channel.weather.listener;

import android.view.View;

/**
 * Receives taps on action views (lock-screen buttons, hourly cells).
 */
public interface ActionHandler {
    void onActionClick(View v, boolean flag);
}
