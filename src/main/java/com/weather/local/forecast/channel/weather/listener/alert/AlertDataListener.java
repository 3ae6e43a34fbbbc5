package com.weather.local.forecast.channel.weather.listener.alert;

/**
 * Observer of ObserverRegistry.PressureUnitObservers: told when the pressure unit changes.
 */
public interface AlertDataListener {
    void onPressureUnitChanged();
}
