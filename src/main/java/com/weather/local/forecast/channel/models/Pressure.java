/*
 * Pressure units, each holding its raw unit string. getList returns four display labels in
 * declaration order (mmHg, inHg, hPa, mbar), each made by passing the constant to
 * WeatherUtils.formatUnit with the given Context.
 */
package com.weather.local.forecast.channel.models;

import android.content.Context;

import com.weather.local.forecast.channel.helper.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum  Pressure {
    mmHg ("mmHg"),
    inHg ("inHg"),
    hPa ("hPa"),
    mbar("mbar");

    protected String value;

    Pressure(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    static public List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure item : Pressure.values()) {
            list.add(WeatherUtils.formatUnit(context, item));
        }
        return list;
    }
}
