/*
 * Builds the radar overlay menu list. Each entry pairs a localized title with an overlay id and an
 * idle and an active icon, and RadarUtils finds an entry's title by matching its id.
 */
package com.weather.local.forecast.channel.helper.radar;

import android.content.Context;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar overlays the drop menu offers. The type ids are the radar page's overlay ids; the
 * first entry is the default.
 */
public class RadarTypeRepository {

    /**
     * Builds a new list on each call, with titles read from the given context, so callers may
     * change the list and the titles follow that context's resources.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        // Each id here must also be in RadarUtils' TYPES, or getRadarTypeTitle never finds its
        // entry and returns "".
        types.add(new RadarType(context.getString(R.string.radar_type_radar), "radar", R.drawable.ic_radar_radar, R.drawable.ic_radar_radar_active));
        types.add(new RadarType(context.getString(R.string.radar_type_rain), "rain", R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active));
        types.add(new RadarType(context.getString(R.string.radar_type_wind), "wind", R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        types.add(new RadarType(context.getString(R.string.radar_type_temp), "temp", R.drawable.ic_radar_temp, R.drawable.ic_radar_temp_active));
        types.add(new RadarType(context.getString(R.string.radar_type_clouds), "clouds", R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        types.add(new RadarType(context.getString(R.string.radar_type_pressure), "pressure", R.drawable.ic_radar_pressure, R.drawable.ic_radar_pressure_active));
        return types;
    }
}
