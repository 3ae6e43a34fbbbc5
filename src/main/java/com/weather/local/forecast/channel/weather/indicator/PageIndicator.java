package com.weather.local.forecast.channel.weather.indicator;

/**
 * What the lock-screen pages ask of the lock-screen window: keep touches from its pager or its
 * swipe layout, and close it.
 */
public interface PageIndicator {
    void disallowPagerIntercept();

    void disallowSwipeIntercept();

    void closeLockScreen();
}
