package com.weather.local.forecast.channel.models.Location;

import java.io.Serializable;

/**
 * The "geometry" of a geocoding result; only its "location" is used.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
