/*
 * Holds widget state shared by the provider and its helpers. Each widget's address key and
 * position persist as one JSON object in SharedPreferences, keyed by the widget id as text, for
 * example {"12":{"address_id":"addr","address_position":1}}, and every save reads, edits and
 * rewrites the whole string. Static in-memory fields track which widgets are refreshing and which
 * address keys the provider checks before refreshing; they last only as long as the process. It
 * also stores a large-resolution flag and registers a runtime receiver for clock ticks and locale
 * changes.
 */
package com.weather.local.forecast.channel.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.receiver.ClockReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStore {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address key it is refreshing; an empty string counts as not
     * refreshing, the same as no entry.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();

    // Receiver instance that was registered, so the same one can be unregistered
    private static ClockReceiver clockReceiver;

    /**
     * Address keys the 5x3 provider checks before starting a refresh; a listed key starts no
     * second one.
     */
    public static List<String> pendingAddressKeys = new ArrayList<>();
    public static List<String> hourlyNextWidgetIds = new ArrayList<>();
    public static List<String> dailyNextWidgetIds = new ArrayList<>();

    public static boolean isRefreshing(int appWidgetId){
        return widgetAddressIds.containsKey(appWidgetId) && !widgetAddressIds.get(appWidgetId).isEmpty();
    }

    /**
     * Every widget holding this key is cleared.
     */
    public static void clearAddressId(String addressId){
        // Replacing values of existing keys is not a structural change, so calling put while
        // iterating keySet does not throw ConcurrentModificationException.
        for(Integer i: widgetAddressIds.keySet()){
            if(widgetAddressIds.get(i).equals(addressId)){
                widgetAddressIds.put(i, "");
            }
        }
    }
    public static void setWidgetAddressId(int appWidgetId, String addressId){
        widgetAddressIds.put(appWidgetId, addressId);
    }

    /**
     * Only this widget's entry is replaced and other widgets' entries are kept. Any failure, such
     * as stored text that is not JSON, is swallowed and nothing is written.
     */
    public static void saveWidgetState(Context context, int appWidgetId, String addressKey, int addressPos){
        try {

            String value = SharedPreference.getString(context, "com.weather.local.forecast.channel.WIDGET_APP_IDS","");

            if(value.isEmpty()){
                value = "{}";
            }

            JSONObject state = new JSONObject(value);
            JSONObject widgetState = new JSONObject();
            widgetState.put("address_id", addressKey);
            widgetState.put("address_position", addressPos);
            state.put(String.valueOf(appWidgetId), widgetState);

            SharedPreference.setString(context, "com.weather.local.forecast.channel.WIDGET_APP_IDS", state.toString());

        } catch (Exception e) {

        }
    }

    public static String getWidgetAddressId(Context context, int appWidgetId){

        try {

            String value = SharedPreference.getString(context, "com.weather.local.forecast.channel.WIDGET_APP_IDS","");

            if(value.isEmpty()){
                value = "{}";
            }

            JSONObject jsonObject = new JSONObject(value);

            // A widget with no entry throws inside the try and gets "".
            return jsonObject.getJSONObject(String.valueOf(appWidgetId)).getString("address_id");

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return "";
    }

     public static int getWidgetAddressPosition(Context context, int appWidgetId){

        try {

            String value = SharedPreference.getString(context, "com.weather.local.forecast.channel.WIDGET_APP_IDS","");

            if(value.isEmpty()){
                value = "{}";
            }

            JSONObject jsonObject = new JSONObject(value);

            return jsonObject.getJSONObject(String.valueOf(appWidgetId)).getInt("address_position");

        } catch (Exception e) {
        }

        // -1 means no stored entry; resolveAddress clamps it to 0, and nextAddress moves from it
        // to 0.
        return -1;
    }

    public static void setLargeResolution(Context context, boolean value){
        SharedPreference.setBoolean(context, "com.weather.local.forecast.channelLARGE_RESOLUTION", value);
    }

    public static boolean isLargeResolution(Context context){
        return SharedPreference.getBoolean(context, "com.weather.local.forecast.channelLARGE_RESOLUTION", false);
    }

    public static void registerClockReceiver(Context context){
        try {
            IntentFilter timeIf = new IntentFilter();
            // ACTION_TIME_TICK fires once a minute and reaches only receivers registered at
            // runtime, so registration needs a Context here.
            timeIf.addAction(Intent.ACTION_TIME_TICK);
            timeIf.addAction(Intent.ACTION_LOCALE_CHANGED);

            // Each call stores the new receiver over the old one, and only the stored instance can
            // be unregistered below.
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, timeIf);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Cleared so that a second unregister call does nothing.
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
