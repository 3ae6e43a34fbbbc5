package com.weather.local.forecast.channel.weather.listener;

import android.view.View;

/**
 * Told when an hourly card at a position is touched.
 */
public interface HourClickListener {
    void onHourClick(View card, int position);
}
