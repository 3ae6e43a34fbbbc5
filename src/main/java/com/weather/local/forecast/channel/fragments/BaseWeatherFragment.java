package com.weather.local.forecast.channel.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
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
import com.weather.local.forecast.channel.weather.presenter.WeatherPresenter;

/**
 * Base for the weather screens. It registers with the shared observer registries for the
 * fragment's lifetime and gives no-op defaults for every callback, so subclasses override only the
 * events they use.
 */
public class BaseWeatherFragment extends androidx.e.a.d implements p.a_2, WeatherCallback, CurrentDataListener, HourlyDataListener, DailyDataListener, AlertDataListener, LocationDataListener, ScreenObserver {
    public MainActivity mainActivity = MainActivity.getInstance();
    private WeatherPresenter weatherPresenter;

    public BaseWeatherFragment() {
    }

    @Override
    public void a(Activity context) {
        super.a(context);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.weatherPresenter = new WeatherPresenter(this);
        // This runs on every creation, and the presenter is built just before it. From here the
        // registries hold a reference to this fragment until it is unregistered.
        ObserverRegistry.HourlyWeatherCache.register(this);
        ObserverRegistry.CurrentWeatherCache.register(this);
        ObserverRegistry.DailyWeatherCache.register(this);
        ObserverRegistry.AlertObservers.register(this);
        ObserverRegistry.WeatherReset.register(this);
        ObserverRegistry.LocationObservers.register(this);
    }

    @Override
    public void y() {
        // Registrations are removed before control passes to super.y().
        ObserverRegistry.HourlyWeatherCache.unregister(this);
        ObserverRegistry.CurrentWeatherCache.unregister(this);
        ObserverRegistry.DailyWeatherCache.unregister(this);
        ObserverRegistry.AlertObservers.unregister(this);
        ObserverRegistry.LocationObservers.unregister(this);
        super.y();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void a(u request) {
    }

    @Override
    public void onDailyDataReady() {
    }

    @Override
    public void onHourlyDataReady() {
    }

    @Override
    public void onCurrentDataReady() {
    }

    @Override
    public void onWeatherResult(RequestType requestType, String jsonResult, String location) {
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String errorMessage) {
    }

    public void refresh() {
    }

    @Override
    public Context l() {
        // The preference helpers below get their context through this override, so they read from
        // BaseActivity's current instance.
        return BaseActivity.getCurrentInstance();
    }

    public boolean is12HourFormat() {
        // The flag is stored as a string, so only "true" (in any case) gives true. A missing or
        // other value reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.l()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.l()));
    }

    public boolean isBackgroundImageHidden() {
        // This flag is stored as a boolean, unlike the two string-backed flags above.
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", this.l());
    }

    public void showToast(String message) {
        // Appending "" turns a null message into the text "null".
        Toast.makeText(MainActivity.getInstance(), message + "", Toast.LENGTH_LONG).show();
    }
}
