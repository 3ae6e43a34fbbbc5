package com.weather.local.forecast.channel.weather.listener.hourly;

/**
 * Observer of ObserverRegistry.TemperatureUnitObservers: told when the temperature unit (°F/°C) changes.
 */
public interface HourlyDataListener {
    void onTemperatureUnitChanged();
}
