package com.weather.local.forecast.channel.weather.listener.screen;

/**
 * Observer of ObserverRegistry.DateTimeFormatObservers: told when the time format (12/24 h) or the date format changes.
 */
public interface ScreenObserver {
    void onTimeFormatChanged();

    void onDateFormatChanged();
}
