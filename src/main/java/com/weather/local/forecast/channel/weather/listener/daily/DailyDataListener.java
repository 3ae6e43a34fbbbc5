package com.weather.local.forecast.channel.weather.listener.daily;

/**
 * Observer of ObserverRegistry.HideBackgroundObservers: told when the "hide background image" setting changes.
 */
public interface DailyDataListener {
    void onHideBackgroundChanged();
}
