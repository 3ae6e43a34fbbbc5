package com.weather.local.forecast.channel.models.Location;

import java.io.Serializable;

/**
 * A point in degrees, under the geocoding answer's keys "lat" and "lng".
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
