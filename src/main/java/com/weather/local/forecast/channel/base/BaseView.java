/*
 * Marker interface for screen views; adds nothing to MvpView.
 */
package com.weather.local.forecast.channel.base;

public interface BaseView extends MvpView {
}
