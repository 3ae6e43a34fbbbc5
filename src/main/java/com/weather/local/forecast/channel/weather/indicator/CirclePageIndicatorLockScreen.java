package com.weather.local.forecast.channel.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dot indicator under the name the lock screen and the widget guide use.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {
    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
