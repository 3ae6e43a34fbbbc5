package com.weather.local.forecast.channel.models.weather;

/**
 * One entry of the hourly block: the same fields as Currently, plus ozone (Dobson units).
 */
public class DataHour extends Currently {
    private double ozone;

    public DataHour() {
    }

    public double getOzone() {
        return ozone;
    }
}
