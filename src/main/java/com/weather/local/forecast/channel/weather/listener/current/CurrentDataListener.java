package com.weather.local.forecast.channel.weather.listener.current;

/**
 * Observer of ObserverRegistry.PrecipitationUnitObservers: told when the precipitation unit changes.
 */
public interface CurrentDataListener {
    void onPrecipitationUnitChanged();
}
