/*
 * An AppCompatTextView subclass that adds nothing: its only constructor passes the context and XML
 * attributes to the superclass.
 */
package com.weather.local.forecast.channel.weather.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the weather-news dialogs.
 */
public class TextViewIos extends AppCompatTextView {
    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
