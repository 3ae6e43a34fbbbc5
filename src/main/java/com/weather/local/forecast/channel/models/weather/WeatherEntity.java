package com.weather.local.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * The forecast answer, read by Gson under the server's key names. updatedTime (ms) and
 * addressFormatted are set by the app and kept with the cached weather.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    private String offset = "0";
    private Currently currently;
    private Hourly hourly = new Hourly();
    private Daily daily = new Daily();
    private long updatedTime;
    private String addressFormatted;

    public WeatherEntity() {
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
