/*
 * Decides on each broadcast whether the LockScreen service runs. With the lock screen preference
 * off, it disables the lock screen and returns. Otherwise it reads the phone's call state into the
 * ringing and inCall flags when phone-state permission is granted. It then stops any running
 * LockScreen service. The service is started again only for SCREEN_ON or BOOT_COMPLETED, with a
 * network available, no call ringing or active, KEY_LOCK_SCREEN set and a non-empty saved address
 * list.
 */
package com.weather.local.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.utility.DebugLog;
import com.weather.local.forecast.channel.helper.PermissionHelper;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.service.LockScreen;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * These flags live on this receiver object. Without phone-state permission they keep their
     * last values, which start as false.
     */
    public volatile boolean ringing = false, inCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.disableLockScreen(context);
            return;
        }
        String action = intent.getAction();
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telManager.getCallState();
            switch (callState) {

                // Ringing leaves inCall unchanged, so a second call ringing during an active call
                // sets both flags to true.
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    ringing = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    ringing = false;
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    ringing = false;
                    inCall = false;
                    break;
            }
        }

        Intent lockScreenIntent = new Intent(context, LockScreen.class);
        // Stopping first means each broadcast either starts a fresh service or leaves it stopped.
        context.stopService(lockScreenIntent);

        if (WeatherUtils.isNetworkAvailable(context) && (action.equals("android.intent.action.SCREEN_ON") || action.equals("android.intent.action.BOOT_COMPLETED")) && !inCall && !ringing && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                // If reading the address list fails, the error is logged and the service stays
                // stopped.
                if (!ApplicationModules.getAddressList(context).isEmpty()) {
                    context.startService(lockScreenIntent);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            // Covers any failed condition, for example SCREEN_OFF or an active call.
            WeatherUtils.disableLockScreen(context);
        }
    }
}
