/*
 * Wind speed units whose value strings match their constant names, so getValue() and the enum's
 * default toString() give the same text; AppSettings stores its Kmh default through toString().
 * getList returns five labels in declaration order, each made by WeatherUtils.formatUnit with the
 * given Context.
 */
package com.weather.local.forecast.channel.models;

import android.content.Context;

import com.weather.local.forecast.channel.helper.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph ("Mph"),
    Kmh ("Kmh"),
    Ms  ("Ms"),
    Knot ("Knot"),
    Fts  ("Fts");
    ;

    protected String value;

    WindSpeed(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    static public List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed item : WindSpeed.values()) {
            list.add(WeatherUtils.formatUnit(context, item));
        }
        return list;
    }
}
