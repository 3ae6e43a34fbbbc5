package com.weather.local.forecast.channel.weather.listener.location;

/**
 * Observer of ObserverRegistry.WindSpeedUnitObservers: told when the wind-speed unit changes.
 */
public interface LocationDataListener {
    void onWindSpeedUnitChanged();
}
