/*
 * Receives the radar type picked in RadarDropMenuView once the pick is saved.
 */
package com.weather.local.forecast.channel.radar;

import com.weather.local.forecast.channel.models.radar.RadarType;

public interface RadarTypeListener {
    void onTypeSelected(RadarType radarType);
}
