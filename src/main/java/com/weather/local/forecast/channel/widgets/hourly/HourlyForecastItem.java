package com.weather.local.forecast.channel.widgets.hourly;

/**
 * One row of a widget's forecast list (an hour or a day).
 */
public class HourlyForecastItem {
    public String icon;
    /** Time in milliseconds. */
    public long time;
    public double temperature;
    public double temperatureMax;
    public double temperatureMin;
}
