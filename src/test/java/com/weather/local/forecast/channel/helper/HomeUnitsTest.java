package com.weather.local.forecast.channel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;

/**
 * One known forecast (°F, mph, in/h, hPa) through the conversions and formats of the home page,
 * in imperial and in metric settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeUnitsTest {
    private static final String FORECAST = "{\"timezone\":\"Europe/London\",\"offset\":0,"
            + "\"currently\":{\"time\":1700000000,\"summary\":\"Light Rain\",\"icon\":\"rain\",\"temperature\":50.2,"
            + "\"apparentTemperature\":46.4,\"dewPoint\":41,\"humidity\":0.81,\"pressure\":1013.25,\"windSpeed\":10,"
            + "\"windBearing\":225,\"cloudCover\":0.42,\"uvIndex\":5.8,\"precipIntensity\":0.1,"
            + "\"precipProbability\":0.4,\"precipType\":\"rain\"},"
            + "\"hourly\":{\"data\":[]},\"daily\":{\"data\":[{\"time\":1699920000,\"temperatureMin\":39.2,"
            + "\"temperatureMax\":55.4,\"moonPhase\":0.5}]}}";

    private final Context context = RuntimeEnvironment.getApplication();

    private void setUnits(boolean fahrenheit, String wind, String pressure, String precipitation) {
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", wind);
        SharedPreference.setString(context, "PRESSURE_UNIT", pressure);
        SharedPreference.setString(context, "PRECIPITATION_UNIT", precipitation);
    }

    /** The texts the home page shows for temperature, min/max, wind, pressure and precipitation. */
    private String homeTexts(WeatherEntity weather) {
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        boolean f = WeatherUtils.isFahrenheit(context);
        double temp = f ? now.getTemperature() : WeatherUtils.fahrenheitToCelsius(now.getTemperature());
        double min = f ? today.getTemperatureMin() : WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin());
        double max = f ? today.getTemperatureMax() : WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax());
        DecimalFormat df = new DecimalFormat("#0.######");
        String precip = SharedPreference.getString(context, "PRECIPITATION_UNIT", "mm").equals("mm")
                ? df.format(WeatherUtils.toMillimeters(now.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)
                : df.format(now.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
        String pressure = SharedPreference.getString(context, "PRESSURE_UNIT", "mbar").equals("inHg")
                ? Math.round(WeatherUtils.toInHg(now.getPressure())) + " " + context.getString(R.string.unit_inHg)
                : Math.round(now.getPressure()) + " " + context.getString(R.string.unit_hPa);
        return Math.round(temp) + (f ? "F " : "C ") + Math.round(min) + "/" + Math.round(max) + " | "
                + WeatherUtils.formatWindSpeed(context, now.getWindSpeed()) + ", "
                + WeatherUtils.getWindDirection(now.getWindBearing(), context) + " | " + pressure + " | " + precip;
    }

    @Test
    public void knownForecastInBothUnitSystems() {
        WeatherEntity weather = WeatherUtils.parseWeather(FORECAST);

        setUnits(true, "Mph", "inHg", "in");
        assertEquals("50F 39/55 | 10 mph, SW | 30 inHg | 0.1 in", homeTexts(weather));

        setUnits(false, "Kmh", "hPa", "mm");
        assertEquals("10C 4/13 | 16 km/h, SW | 1013 hPa | 2.54 mm", homeTexts(weather));

        Currently now = weather.getCurrently();
        assertEquals("Moderate", WeatherUtils.getUvIndexLevel(context, now.getUvIndex()));
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(
                Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
        assertFalse(WeatherUtils.isPrecipTypeEmpty(context, now.getPrecipType()));
        assertTrue(WeatherUtils.isPrecipTypeEmpty(context, null));
        assertEquals("Rain", WeatherUtils.getPrecipTypeName(context, now.getPrecipType()));
        assertEquals(R.drawable.ic_snow_probability, WeatherUtils.getPrecipIcon("snow"));
    }
}
