package com.weather.local.forecast.channel;

public final class FeatureFlags {

    /**
     * Method-call initializers make these runtime values, not constants inlined into callers; only
     * thirdBuildFlag is true.
     */
    public static final boolean firstBuildFlag = Boolean.parseBoolean("false");
    public static final boolean secondBuildFlag = Boolean.parseBoolean("false");
    public static final boolean thirdBuildFlag = Boolean.parseBoolean("true");
    public static final boolean fourthBuildFlag = Boolean.parseBoolean("false");
}
