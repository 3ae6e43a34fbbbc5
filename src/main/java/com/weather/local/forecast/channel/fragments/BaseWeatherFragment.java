/*
 * Base fragment for the weather screens, which subclasses extend and selectively override. In
 * onCreate it creates a request manager that reports back to itself and adds itself to six
 * observer lists in ObserverRegistry, and onDestroy removes it from the same six. Every unit,
 * format, background and network callback is empty here, so a subclass overrides only the events
 * it reacts to. It also offers preference readers for the clock, temperature and background
 * settings, which all read through getContext(), and that returns the static current BaseActivity
 * instead of the attached host.
 */
package com.weather.local.forecast.channel.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.activities.BaseActivity;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.listener.alert.AlertDataListener;
import com.weather.local.forecast.channel.weather.listener.current.CurrentDataListener;
import com.weather.local.forecast.channel.weather.listener.daily.DailyDataListener;
import com.weather.local.forecast.channel.weather.listener.hourly.HourlyDataListener;
import com.weather.local.forecast.channel.weather.listener.location.LocationDataListener;
import com.weather.local.forecast.channel.weather.listener.screen.ScreenObserver;
import com.weather.local.forecast.channel.network.WeatherRequestManager;

public class BaseWeatherFragment extends androidx.fragment.app.Fragment implements Response.ErrorListener, WeatherCallback, CurrentDataListener, HourlyDataListener, DailyDataListener, AlertDataListener, LocationDataListener, ScreenObserver {
    /**
     * Taken from the static MainActivity.getInstance() when the fragment object is built, not on
     * attach; subclasses use it to change the home background when their list is empty.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    /**
     * Built in onCreate with this fragment as its callback; it is private, so subclasses cannot
     * reach it.
     */
    private WeatherRequestManager weatherRequester;

    public BaseWeatherFragment() {
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.weatherRequester = new WeatherRequestManager(this);
        ObserverRegistry.TemperatureUnitObservers.register(this);
        ObserverRegistry.WindSpeedUnitObservers.register(this);
        ObserverRegistry.DateTimeFormatObservers.register(this);
        ObserverRegistry.PressureUnitObservers.register(this);
        ObserverRegistry.HideBackgroundObservers.register(this);
        ObserverRegistry.PrecipitationUnitObservers.register(this);
    }

    @Override
    public void onDestroy() {
        // Registrations are removed before control passes to super.onDestroy().
        ObserverRegistry.TemperatureUnitObservers.unregister(this);
        ObserverRegistry.WindSpeedUnitObservers.unregister(this);
        ObserverRegistry.DateTimeFormatObservers.unregister(this);
        ObserverRegistry.PressureUnitObservers.unregister(this);
        ObserverRegistry.HideBackgroundObservers.unregister(this);
        ObserverRegistry.PrecipitationUnitObservers.unregister(this);
        super.onDestroy();
    }

    /**
     * The unit and format hooks below are no-ops by default; DailyListFragment and
     * HourlyListFragment override them to rebuild their adapters.
     */
    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onWindSpeedUnitChanged() {
    }

    @Override
    public void onDateFormatChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    /**
     * Volley errors that reach this listener are dropped.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onHideBackgroundChanged() {
    }

    @Override
    public void onPressureUnitChanged() {
    }

    @Override
    public void onPrecipitationUnitChanged() {
    }

    /**
     * HourlyLocationFragment calls this default first and then handles the hourly response itself.
     */
    @Override
    public void onWeatherResult(RequestType requestType, String jsonResult, String location) {
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String errorMessage) {
    }

    public void refresh() {
    }

    /**
     * Returns BaseActivity.getCurrentInstance(), so the preference reads and AppCompatActivity
     * casts in the subclasses all go through that activity rather than the fragment's host.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentInstance();
    }

    public boolean is12HourFormat() {
        // The flag is stored as a string; Boolean.parseBoolean yields true only for "true" in any
        // case, so a missing (null) or other value reads as 24-hour.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.getContext()));
    }

    public boolean isFahrenheit() {
        // Same string rule: any stored value other than "true" means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.getContext()));
    }

    public boolean isBackgroundImageHidden() {
        // Unlike the two readers above, this flag is read as a real boolean.
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", this.getContext());
    }

    public void showToast(String message) {
        // Appending "" turns a null message into the text "null"; the toast is shown on
        // MainActivity's instance, not on getContext().
        Toast.makeText(MainActivity.getInstance(), message + "", Toast.LENGTH_LONG).show();
    }
}
