package com.weather.local.forecast.channel.helper;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.FamousCity;
import com.weather.local.forecast.channel.models.GeoPlace;

import java.util.List;

/**
 * Persists reverse-geocoded places (one entry per "lat,lng" key), the famous-city list and the
 * country of the IP lookup.
 */
public class GeoPlaceStore {
    /** The key ApplicationModules.getFamousCities reads the city list from. */
    public static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";
    private static final String PLACES_FILE = "geo_places";

    public static void savePlace(Context context, GeoPlace place) {
        context.getSharedPreferences(PLACES_FILE, Context.MODE_PRIVATE).edit()
                .putString(place.latitude + "," + place.longitude, new Gson().toJson(place)).apply();
    }

    /** The stored place of exactly that key, or null. */
    public static GeoPlace findPlace(Context context, String latitude, String longitude) {
        String json = context.getSharedPreferences(PLACES_FILE, Context.MODE_PRIVATE)
                .getString(latitude + "," + longitude, null);
        return json == null ? null : new Gson().fromJson(json, GeoPlace.class);
    }

    /** Stores the Famous_Cities JSON array, with search names keyed as local search looks them up. */
    public static void saveCities(Context context, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        for (FamousCity city : cities) {
            city.search_name = WeatherUtils.toKey(city.address_name);
        }
        PreferenceHelper.saveObjectSPR(cities, KEY_FAMOUS_CITIES, context);
    }

    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }
}
