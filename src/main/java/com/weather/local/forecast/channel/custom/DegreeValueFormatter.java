/*
 * Turns chart point values into whole-number degree labels for the MPAndroidChart value formatter
 * interface, adding a superscript o mark on Android 5.0 (API 21) and later.
 */
package com.weather.local.forecast.channel.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeValueFormatter implements IValueFormatter {
    private Context context;

    public DegreeValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder result = new StringBuilder();
        // Math.round on a float gives an int with halves rounded up, so 21.5 gives "22" and -3.5
        // gives "-3".
        result.append(Math.round(value));
        // Superscript "o" used as the degree mark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result.append("ᵒ");
        }
        return result.toString().trim();
    }
}
