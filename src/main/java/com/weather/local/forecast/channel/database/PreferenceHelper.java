/*
 * Wraps the default SharedPreferences with static typed getters and setters that look the
 * preferences up again on each call. Every write goes through apply(), so it is queued to disk
 * while later reads in the process already see the new value. Objects make a round trip through
 * Gson JSON strings, and both a null object and unreadable JSON come back as null. Two ad timers
 * store the last show time and compare the elapsed time against fixed intervals.
 */
package com.weather.local.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's typed settings, in the default SharedPreferences file, which com.utility.SharedPreference
 * uses too. Objects are kept as Gson JSON.
 */
public class PreferenceHelper {
    /**
     * Minimum gaps between ads in milliseconds: 2 * 60 * 1000 = 120,000 (two minutes) for the gift
     * ad, and 600,000 (ten minutes) for the other one.
     */
    private static final long ADS_GIFT_INTERVAL = 2 * 60 * 1000L;
    private static final long ADS_OPA_INTERVAL = 10 * 60 * 1000L;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // Unset keys read as false.
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // Unset keys read as 0.
        return getInt(context, key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        setInt(context, key, value);
    }

    /**
     * Returns null when the key is unset or its JSON can't be read as the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        // Objects are stored as strings; SharedPreferences.getString throws ClassCastException if
        // the key holds another type.
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // A new Gson is made per call; JSON of the wrong shape throws JsonSyntaxException,
            // which is caught below.
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A null object removes the key, so a later read gives null.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        // Gson would write the text "null" for a null object, so the key is removed instead, which
        // keeps "unset" and "null" the same on read.
        if (object == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, new Gson().toJson(object)).apply();
        }
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getRadarType(Context context) {
        // Empty string, not null, when unset.
        return prefs(context).getString("KEY_RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String radarType) {
        prefs(context).edit().putString("KEY_RADAR_TYPE", radarType).apply();
    }

    public static boolean canShowAdsGift(Context context) {
        // With no time stored, the default 0 makes the elapsed time the whole epoch, so the first
        // ad is allowed. E.g. saved at 1,000,000 ms with now at 1,100,000 gives 100,000 < 120,000,
        // so not yet.
        return elapsedSince(context, "KEY_TIME_SHOW_ADS_GIFT") >= ADS_GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    public static boolean canShowAdsOPA(Context context) {
        return elapsedSince(context, "KEY_TIME_SHOW_ADS_OPA") >= ADS_OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    private static long elapsedSince(Context context, String key) {
        // A stored time in the future gives a negative value, which holds the ad back until that
        // time plus the interval.
        return System.currentTimeMillis() - prefs(context).getLong(key, 0L);
    }

    public static String getApiKeyFindLocation(Context context) {
        // Empty string when unset.
        return prefs(context).getString("KEY_API_KEY_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        prefs(context).edit().putString("KEY_API_KEY_FIND_LOCATION", apiKey).apply();
    }

    public static boolean isLockScreenEnable(Context context) {
        // Off until the setting is stored, since getBooleanSPR defaults to false.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * Marks the current location's weather as changed.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        saveBooleanSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", needUpdate, context);
    }
}
