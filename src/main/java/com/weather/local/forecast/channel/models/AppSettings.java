/*
 * Holds a temperature unit string, "C" by default, and a wind speed unit, the Kmh name by default;
 * the constructor replaces both.
 */
package com.weather.local.forecast.channel.models;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
