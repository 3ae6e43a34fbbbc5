/*
 * Holds long and short name strings and a list of type strings.
 */
package com.weather.local.forecast.channel.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
