/*
 * Holds the DataDay entries of the daily block.
 */
package com.weather.local.forecast.channel.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "daily" block of the forecast.
 */
public class Daily implements Serializable {
    /**
     * Starts empty, so getData stays non-null when the answer leaves out data.
     */
    private ArrayList<DataDay> data = new ArrayList<>();

    public Daily() {
    }

    public ArrayList<DataDay> getData() {
        return data;
    }
}
