/*
 * Single-constant enum naming the weather news status change event.
 */
package com.weather.local.forecast.channel.models;

public enum Event { WEATHER_NEWS_STATUS_CHANGED}
