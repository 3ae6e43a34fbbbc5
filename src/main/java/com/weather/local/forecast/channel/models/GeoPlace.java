/*
 * Serializable place with coordinates kept as strings, both "0" by default, plus full and short
 * address names.
 */
package com.weather.local.forecast.channel.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String latitude = "0";
    public String longitude = "0";;
    public String full_address_name = "";
    public String short_address_name = "";
}
