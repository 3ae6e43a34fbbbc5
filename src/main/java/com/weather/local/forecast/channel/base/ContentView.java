/*
 * Marker interface over BaseView, implemented by BaseLayout; declares no methods.
 */
package com.weather.local.forecast.channel.base;

public interface ContentView extends BaseView {
}
