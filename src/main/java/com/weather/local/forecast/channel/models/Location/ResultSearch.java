package com.weather.local.forecast.channel.models.Location;

import com.weather.local.forecast.channel.models.CurrentLocation.CurrentLocation;

/**
 * The forward-geocoding ("address=") answer. It has the same shape as the reverse answer,
 * so it is that class: getResults() holds AddressLocation, which is an Address.
 */
public class ResultSearch extends CurrentLocation {
}
