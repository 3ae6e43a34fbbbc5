package com.weather.local.forecast.channel.weather.listener;

import android.view.View;

/**
 * Told when a list item at a position is clicked.
 */
public interface ItemClickListener {
    void onItemClick(View v, int position, boolean isLongClick);
}
