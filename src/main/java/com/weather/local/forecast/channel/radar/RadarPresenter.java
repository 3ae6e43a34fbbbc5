/*
 * Prepares what the radar screen shows: start first loads the unit settings and pushes them to the
 * attached view, then hands the view the radar URL given at construction.
 */
package com.weather.local.forecast.channel.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.base.BasePresenter;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.AppSettings;
import com.weather.local.forecast.channel.models.WindSpeed;

public class RadarPresenter extends BasePresenter<RadarView> {

    private Context context;
    private String radarUrl = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int unitIndex = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings settings;

    /**
     * Latitude and longitude are unboxed into primitive fields, so passing null for either throws
     * NullPointerException here.
     */
    RadarPresenter(Context context, String radarUrl, Double latitude, Double longitude) {
        this.context = context;
        this.radarUrl = radarUrl;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadSettings();
        showRadar();
    }

    /**
     * A null URL is skipped, and any exception raised while delivering the URL is logged instead
     * of thrown.
     */
    private void showRadar() {
        try{
            if(radarUrl != null){
                getView().showRadar(radarUrl);
            }
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    public void loadSettings() {
        // Temperature is reduced to "F" or "C", and the wind unit comes from the WIND_SPEED_UNIT
        // preference, defaulting to the text of WindSpeed.Kmh.
        boolean isFahrenheit = WeatherUtils.isFahrenheit(context);
        if (isFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        // Unlike showRadar, this checks for a view, so without one it only keeps the settings.
        if (getView() != null) {
            getView().showSettings(settings);
        }
    }
}
