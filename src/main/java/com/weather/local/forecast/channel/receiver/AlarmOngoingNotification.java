/*
 * On every broadcast, starts NotificationService again if the KEY_NOTIFICATION_ONGOING preference
 * is set. Any exception is logged rather than thrown out of onReceive.
 */
package com.weather.local.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utility.DebugLog;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.service.NotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                Intent pushIntent = new Intent(context, NotificationService.class);
                // From Android 8.0 a background app cannot use startService, so
                // startForegroundService is used there. The started service must then call
                // startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(pushIntent);
                } else {
                    context.startService(pushIntent);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
