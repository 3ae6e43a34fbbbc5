package com.weather.local.forecast.channel.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.receiver.LockScreenReceiver;

/**
 * Keeps a LockScreenReceiver registered for screen on and off while the lock-screen setting is
 * on. Those broadcasts reach only receivers registered at run time, so this service stays
 * running (sticky) to hold it; the receiver then shows or stops the LockScreen window.
 */
public class ServiceLockScreen extends Service {
    private LockScreenReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationScheduler.startForegroundCompat(this, 112255);
        unregister();
        receiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
        return START_STICKY;
    }

    private void unregister() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onDestroy() {
        unregister();
        super.onDestroy();
    }
}
