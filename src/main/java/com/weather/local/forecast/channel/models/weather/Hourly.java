/*
 * Holds the DataHour entries of the hourly block.
 */
package com.weather.local.forecast.channel.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "hourly" block of the forecast.
 */
public class Hourly implements Serializable {
    /**
     * Starts empty, so getData is non-null when data is left out.
     */
    private ArrayList<DataHour> data = new ArrayList<>();

    public Hourly() {
    }

    public ArrayList<DataHour> getData() {
        return data;
    }
}
