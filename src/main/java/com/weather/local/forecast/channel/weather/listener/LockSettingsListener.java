package com.weather.local.forecast.channel.weather.listener;

/**
 * Told when the lock-screen setting is switched; source is "LOCK_HOME" or "LOCK_SETTINGS".
 */
public interface LockSettingsListener {
    void onLockSettingChanged(boolean enabled, String source);
}
