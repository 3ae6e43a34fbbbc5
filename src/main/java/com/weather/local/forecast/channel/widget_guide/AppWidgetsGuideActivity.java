/*
 * Hosts AppWidgetsGuideFragment in the window's content area. The fragment is added only on a
 * first start; after recreation the fragment manager restores the one it had, so none is stacked
 * twice.
 */
package com.weather.local.forecast.channel.widget_guide;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the widget guide (AppWidgetsGuideFragment) as the whole screen.
 */
public class AppWidgetsGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance())
                    .commit();
        }
    }
}
