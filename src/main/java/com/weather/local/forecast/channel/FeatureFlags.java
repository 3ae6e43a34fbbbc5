package com.weather.local.forecast.channel;

public final class FeatureFlags {

    /**
     * Method-call initializers make these runtime values, not constants inlined into callers; only
     * adsEnabled is true.
     */
    public static final boolean testAds = Boolean.parseBoolean("false");
    public static final boolean isFullVersion = Boolean.parseBoolean("false");
    public static final boolean adsEnabled = Boolean.parseBoolean("true");
    public static final boolean experimentEnabled = Boolean.parseBoolean("false");
}
