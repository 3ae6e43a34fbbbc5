package com.weather.local.forecast.channel.models.CurrentLocation;

import com.weather.local.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * One geocoding result: an Address (formatted_address, geometry) with its address_components.
 */
public class AddressLocation extends Address {
    public ArrayList<Components> address_components;
}
