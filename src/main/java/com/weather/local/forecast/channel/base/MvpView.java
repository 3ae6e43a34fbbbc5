/*
 * Root marker interface for views that a BasePresenter can attach.
 */
package com.weather.local.forecast.channel.base;

public interface MvpView {
}
