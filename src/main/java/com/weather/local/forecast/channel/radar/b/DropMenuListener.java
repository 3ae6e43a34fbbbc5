/*
 * Receives the radar type of a tapped menu row from RadarTypeAdapter.
 */
package com.weather.local.forecast.channel.radar.b;

import com.weather.local.forecast.channel.models.radar.RadarType;

public interface DropMenuListener {
    void onTypeSelected(RadarType type);
}
