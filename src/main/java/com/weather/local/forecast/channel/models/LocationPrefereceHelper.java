/*
 * Saves and reads an int location position under the fixed key "POSITION" through
 * PreferenceHelper, which needs a Context on every call.
 */
package com.weather.local.forecast.channel.models;

import android.content.Context;

import com.weather.local.forecast.channel.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
