/*
 * Precipitation units, each holding its raw unit string. getList returns one display label per
 * unit in declaration order, mm and then in, each made by passing the constant to
 * WeatherUtils.formatUnit with the given Context.
 */
package com.weather.local.forecast.channel.models;

import android.content.Context;

import com.weather.local.forecast.channel.helper.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum  Precipitation {
    mm ("mm"),
    in ("in");

    protected String value;

    Precipitation(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    static public List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation item : Precipitation.values()) {
            list.add(WeatherUtils.formatUnit(context, item));
        }
        return list;
    }
}
