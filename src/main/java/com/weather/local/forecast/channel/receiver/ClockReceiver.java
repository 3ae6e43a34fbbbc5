/*
 * Asks WeatherUtils to update the widgets on every broadcast, without looking at the intent's
 * action or extras.
 */
package com.weather.local.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weather.local.forecast.channel.helper.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WeatherUtils.updateWidgets(context);
    }
}
