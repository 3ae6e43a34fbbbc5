/*
 * Serializable city record: display and search names, city and country, double coordinates, and a
 * selection flag that starts false.
 */
package com.weather.local.forecast.channel.models;

import java.io.Serializable;

public class FamousCity implements Serializable{
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
}
