/*
 * Holds one forecast day. Its private fields have no setters and the class has only a no-argument
 * constructor, so the fields are filled when the answer is read and are only read afterwards
 * through the getters.
 */
package com.weather.local.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * One entry of the daily block, in the server's units (see Currently). time, sunriseTime and
 * sunsetTime are epoch seconds; moonPhase is 0..1 as text.
 */
public class DataDay implements Serializable {
    private long time;
    /**
     * Starts as "", like icon, so a day without a summary gives an empty string, not null.
     */
    private String summary = "";
    private String icon = "";
    /**
     * Multiply by 1000 to get Java milliseconds, e.g. 1000 s becomes 1000000 ms.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Defaults to "0" when absent; being text, it must be parsed before any arithmetic.
     */
    private String moonPhase = "0";
    private double precipIntensity;
    /**
     * Has no default, so this and precipType are null when the answer leaves them out.
     */
    private String precipProbability;
    private String precipType;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    /**
     * A fraction like cloudCover: 0.65 means 65%.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    /**
     * Also in DataHour, but not in Currently.
     */
    private double ozone;

    public DataDay() {
    }

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}
