/*
 * Serializable saved address: an id, a Geometry holding the coordinates, a formatted address,
 * country and city, plus two flags. DailyNewsDIalogActivity reads the coordinates through
 * getGeometry() to look up weather, shows getFormatted_address(), and uses isCurrentAddress to
 * choose between the device time zone and the forecast's own zone.
 */
package com.weather.local.forecast.channel.models.Location;

import java.io.Serializable;

public class Address  implements Serializable{
    private int id;
    private Geometry geometry;
    private boolean isAdView = false;
    private String formatted_address;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public Address() {
    }
    /**
     * Leaves id at 0 and geometry null, so getGeometry() returns null until setGeometry is called.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
