/*
 * Serializable search hit with address and country names and double latitude and longitude.
 */
package com.weather.local.forecast.channel.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
