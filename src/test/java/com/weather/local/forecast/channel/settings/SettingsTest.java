package com.weather.local.forecast.channel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.Location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unit settings, the drawer's quick toggles and the drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestSupport.startServer();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
        Address london = new Address();
        london.setFormatted_address("London, United Kingdom");
        london.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        Preference.addDataBase(context, london);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> pageText(R.id.tvTemperature).length() > 0 && !pageText(R.id.tvTemperature).startsWith("--"), 15000);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private String pageText(int id) {
        StringBuilder all = new StringBuilder();
        collect(main.getWindow().getDecorView(), id, all);
        return all.toString();
    }

    private static void collect(View view, int id, StringBuilder out) {
        if (view.getId() == id && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
        }
    }

    @Test
    public void quickToggles() throws Exception {
        System.out.println("TEMP " + pageText(R.id.tvTemperature) + " UNIT " + pageText(R.id.tvTypeTemperature));
        main.findViewById(R.id.tgTemperature).performClick();
        System.out.println("TEMP " + pageText(R.id.tvTemperature) + " UNIT " + pageText(R.id.tvTypeTemperature));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }
}
