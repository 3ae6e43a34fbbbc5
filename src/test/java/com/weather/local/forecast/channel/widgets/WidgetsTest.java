package com.weather.local.forecast.channel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.Location.Location;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.WidgetService;
import com.weather.local.forecast.channel.widgets.base.BaseWidgetProvider;
import com.weather.local.forecast.channel.widgets.hourly.WidgetDailyService;
import com.weather.local.forecast.channel.widgets.hourly.WidgetHourlyService;
import com.weather.local.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.weather.local.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The home-screen widgets, driven through the app widget manager as a launcher drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String LONDON = "51.5074,-0.1278";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** 12 hours from 50 °F up and 8 days with max 60+ °F / min 40+ °F, updated at the given time. */
    static WeatherEntity forecast(long updatedTime) {
        long t = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("{\"timezone\":\"Europe/London\",\"offset\":0,\"currently\":{\"time\":" + t
                + ",\"summary\":\"Light Rain\",\"icon\":\"rain\",\"temperature\":50.2,\"humidity\":0.81,\"windSpeed\":10,"
                + "\"uvIndex\":5.8,\"precipProbability\":0.4,\"precipType\":\"rain\"},\"hourly\":{\"data\":[");
        for (int i = 0; i < 12; i++) {
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(t + i * 3600L)
                    .append(",\"icon\":\"rain\",\"temperature\":").append(50 + i * 2).append("}");
        }
        sb.append("]},\"daily\":{\"data\":[");
        for (int i = 0; i < 8; i++) {
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(t + i * 86400L).append(",\"icon\":\"rain\",\"temperatureMin\":")
                    .append(40 + i * 2).append(",\"temperatureMax\":").append(60 + i * 2).append("}");
        }
        WeatherEntity weather = WeatherUtils.parseWeather(sb.append("]}}").toString());
        weather.setUpdatedTime(updatedTime);
        return weather;
    }

    @Before
    public void setUp() {
        WidgetStore.pendingAddressKeys.clear();
        WidgetStore.failedAddressKeys.clear();
        WidgetStore.cachedAddressKeys.clear();
        for (int id = 0; id < 20; id++) {
            WidgetStore.setWidgetAddressId(id, "");
        }
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private void addAddress(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(context, address);
    }

    private void cacheLondon(long updatedTime) {
        ApplicationModules.getInstants().saveWeatherData(context, LONDON, forecast(updatedTime));
    }

    /**
     * Robolectric hands an explicit APPWIDGET_UPDATE to every receiver whose filter matches, where
     * the system routes it to the named provider only; the other providers are taken off here.
     */
    private void keepOnly(Class<?>... providers) {
        List<Class<?>> kept = Arrays.asList(providers);
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof BaseWidgetProvider && !kept.contains(receiver.getClass())) {
                context.unregisterReceiver(receiver);
            }
        }
    }

    /** Places a widget and waits until its weather load has drawn the given view. */
    private int place(Class<? extends BaseWidgetProvider> provider, int layout, int viewId) throws Exception {
        keepOnly(provider);
        int id = widgets.createWidget(provider, layout);
        TestSupport.waitFor(() -> !text(id, viewId).isEmpty(), 5000);
        return id;
    }

    private String text(int widgetId, int viewId) {
        TextView view = widgets.getViewFor(widgetId).findViewById(viewId);
        return view == null ? "" : view.getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    private void click(int widgetId, int viewId) throws Exception {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        TestSupport.waitFor(() -> false, 600);
    }

    private boolean refreshQueued() {
        return context.getSystemService(JobScheduler.class).getPendingJob(189400) != null;
    }

    private RemoteViewsService.RemoteViewsFactory listFactory(Class<? extends RemoteViewsService> service, int widgetId) {
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(service).onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    private static String row(RemoteViewsService.RemoteViewsFactory factory, int position, int viewId) {
        RemoteViews views = factory.getViewAt(position);
        View row = views.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void currentWeatherWidgetsShowTheCachedWeatherOfTheirPlace() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        Object[][] cases = {{WidgetProvider_4x2.class, R.layout.view_widget_4x2},
                {WidgetProvider_5x1.class, R.layout.view_widget_5x1}, {WidgetProvider_5x2.class, R.layout.view_widget_5x2}};
        for (Object[] c : cases) {
            int id = place((Class<? extends BaseWidgetProvider>) c[0], (int) c[1], R.id.tv_widget_address_name);
            assertEquals("London", text(id, R.id.tv_widget_address_name));
            assertEquals("10", text(id, R.id.tv_widget_temperature));
            assertEquals("C", text(id, R.id.tv_widget_temp_unit));
            assertEquals(View.GONE, visibility(id, R.id.iv_next_widget));
        }
        assertTrue(!refreshQueued());
    }
}
