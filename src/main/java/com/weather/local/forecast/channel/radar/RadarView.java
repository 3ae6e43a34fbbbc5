/*
 * Radar screen contract: receives unit settings, the radar URL to display, and radar type picks.
 */
package com.weather.local.forecast.channel.radar;

import com.weather.local.forecast.channel.base.MvpView;
import com.weather.local.forecast.channel.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {

    void showSettings(AppSettings settings);

    void showRadar(String url);
}
