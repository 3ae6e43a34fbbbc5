/*
 * Checks how the home page and the detail dialogs render one fixed forecast under metric and
 * imperial unit settings, plus how dates are formatted in the place's own zone. setUnits writes
 * the four unit preferences the rendering reads, and homeTexts joins the page's main texts into a
 * single string so one assertion covers them. The page test caches the forecast as fresh for the
 * stored place and then goes through SettingActivity to reach MainActivity. After the units are
 * changed, the same page is rebound and checked again.
 */
package com.weather.local.forecast.channel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.SettingActivity;
import com.weather.local.forecast.channel.adapter.LocationPagerAdapter;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.fragments.WeatherDetailDialogs;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/**
 * One known forecast (°F, mph, in/h, hPa), cached fresh for the current place, as the home page shows it in
 * metric and in imperial settings. No server runs: fresh cached weather is shown without a request.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeUnitsTest {
    /**
     * Values are in °F, mph, in/h and hPa, with an empty hourly list and a single day; the
     * expected texts below are derived from these numbers.
     */
    private static final String FORECAST = "{\"timezone\":\"Europe/London\",\"offset\":0,"
            + "\"currently\":{\"time\":1700000000,\"summary\":\"Light Rain\",\"icon\":\"rain\",\"temperature\":50.2,"
            + "\"apparentTemperature\":46.4,\"dewPoint\":41,\"humidity\":0.81,\"pressure\":1013.25,\"windSpeed\":10,"
            + "\"windBearing\":225,\"cloudCover\":0.42,\"uvIndex\":5.8,\"precipIntensity\":0.1,"
            + "\"precipProbability\":0.4,\"precipType\":\"rain\"},"
            + "\"hourly\":{\"data\":[]},\"daily\":{\"data\":[{\"time\":1699920000,\"temperatureMin\":39.2,"
            + "\"temperatureMax\":55.4,\"moonPhase\":0.5}]}}";

    private final Context context = RuntimeEnvironment.getApplication();

    private void setUnits(boolean fahrenheit, String wind, String pressure, String precipitation) {
        // The temperature choice is stored as the string "true" or "false" through
        // PreferenceHelper; the other three units go through SharedPreference under their own
        // keys.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", wind);
        SharedPreference.setString(context, "PRESSURE_UNIT", pressure);
        SharedPreference.setString(context, "PRECIPITATION_UNIT", precipitation);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The texts the home page shows for temperature, min/max, wind, pressure and precipitation. */
    private static String homeTexts(View page) {
        // The number and its unit letter are joined without a space, and the sections are
        // separated by " | ".
        return text(page, R.id.tvTemperature) + text(page, R.id.tvTypeTemperature) + " "
                + text(page, R.id.tvMinTemperature) + "/" + text(page, R.id.tvMaxTemperature) + " | "
                + text(page, R.id.tvWind) + " | " + text(page, R.id.tvPressure) + " | " + text(page, R.id.tvPrecipitation);
    }

    @Test
    public void systemDateFormatPrintsTheDayOfThePlace() {
        // 1700000000 s is 14 Nov 2023 22:13 UTC, already 15 Nov at +7 h (Bangkok); the device is on UTC.
        TimeZone zone = TimeZone.getDefault();
        // The JVM default zone is global, so it is set to UTC only for this check and restored in
        // finally, leaving other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Settings.System.putString(context.getContentResolver(), "date_format", "yyyy-MM-dd");
            // Both calls must format in the place's +7 h offset or zone rather than the device's
            // UTC to reach the next day.
            assertEquals("2023-11-15", DateUtils.formatWithPreferencesAndOffset(context, 1700000000000L, 7 * 3600 * 1000));
            assertEquals("2023-11-15", DateUtils.formatInTimeZone(context, 1700000000000L, "Asia/Bangkok"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void knownForecastInBothUnitSystems() throws Exception {
        Address london = TestSupport.place("London", 51.5074, -0.1278);
        // London becomes the stored address with current location on, and KEY_REMEMBER "true"
        // makes SettingActivity forward straight to MainActivity.
        PreferenceHelper.saveObjectSPR(london, "KEY_OBJECT_ADDRESS", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        WeatherEntity weather = WeatherUtils.parseWeather(FORECAST);
        // Stamping the present time makes the cached forecast fresh, so the page shows it without
        // a request.
        weather.setUpdatedTime(System.currentTimeMillis());
        // The cache key is the place's latitude and longitude joined by a comma, matching the
        // London address above.
        ApplicationModules.getInstants().saveWeatherData(context, "51.5074,-0.1278", weather);
        setUnits(false, "Kmh", "hPa", "mm");

        SettingActivity start = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent home = shadowOf(start).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        LocationPagerAdapter adapter = (LocationPagerAdapter) pager.getAdapter();
        View page = adapter.getItem(pager.getCurrentItem()).getView();
        // "--" is the placeholder shown until weather is bound to the page.
        assertTrue(TestSupport.waitFor(() -> !"--".equals(text(page, R.id.tvTemperature)), 5000));

        // 50.2 °F is (50.2 − 32) × 5/9 ≈ 10.1 °C, shown as 10; 39.2 and 55.4 °F give 4 and 13; 10
        // mph ≈ 16.1 km/h, shown as 16; a bearing of 225° is SW; 0.1 in/h × 25.4 = 2.54 mm.
        assertEquals("10C 4/13 | 16 km/h, SW | 1013 hPa | 2.54 mm", homeTexts(page));
        // UV 5.8 is shown as 5, moon phase 0.5 as a full moon, and precipProbability 0.4 as 40%
        // after its type.
        assertEquals("5 (Moderate)", text(page, R.id.tv_uv_index));
        assertEquals("Full moon", text(page, R.id.tv_moon_phases));
        assertEquals("(Rain) 40%", text(page, R.id.tv_chance_of_rain));
        assertEquals("(Rain) 40%", text(page, R.id.tv_rain_probability));

        // Without hours "more hours" does nothing.
        page.findViewById(R.id.llMoreHour).performClick();
        // The forecast's hourly list is empty, so the click opens no hourly screen.
        assertNull(activity.hourlyFragment);

        setUnits(true, "Mph", "inHg", "in");
        // Rebinding the current page redraws it with the new units; the wait gives the unit letter
        // time to change to F.
        adapter.bindPage(pager.getCurrentItem());
        TestSupport.waitFor(() -> text(page, R.id.tvTypeTemperature).equals("F"), 5000);
        // Imperial shows the source values rounded: 50.2 as 50, 39.2/55.4 as 39/55, 10 mph,
        // 1013.25 hPa ≈ 29.92 inHg as 30, and 0.1 in.
        assertEquals("50F 39/55 | 10 mph, SW | 30 inHg | 0.1 in", homeTexts(page));
    }

    /** A forecast day's details, then an hour's, in one dialog helper (as the list screens use it), wind in mph. */
    @Test
    public void forecastDayThenHourDialogShowMphAndTheHourTemperature() {
        setUnits(true, "Mph", "hPa", "in");
        WeatherEntity weather = WeatherUtils.parseWeather("{\"hourly\":{\"data\":[{\"time\":1700000000,"
                + "\"temperature\":50.2,\"windSpeed\":20}]},\"daily\":{\"data\":[{\"time\":1699920000,\"windSpeed\":10}]}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One helper instance is used twice: first for a daily item with the hourly argument null,
        // then for an hourly item with the daily argument null.
        WeatherDetailDialogs dialogs = new WeatherDetailDialogs();
        dialogs.showForecastItemDialog(activity, weather.getDaily().getData().get(0), null, 0, "Europe/London", "0.5");
        // The wind unit is mph, so the day's windSpeed of 10 shows unchanged.
        assertEquals("10 mph", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvWidSpeed));

        dialogs.showForecastItemDialog(activity, null, weather.getHourly().getData().get(0), 0, "Europe/London", "0.5");
        View hour = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("20 mph", text(hour, R.id.tvWidSpeed));
        // With Fahrenheit chosen, the hour's 50.2 shows as 50, and the temperature view must be
        // visible.
        assertEquals("50", text(hour, R.id.tvTemperature));
        assertTrue(hour.findViewById(R.id.tvTemperature).isShown());
    }
}
