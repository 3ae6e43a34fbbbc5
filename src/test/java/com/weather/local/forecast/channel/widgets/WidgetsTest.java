/*
 * Robolectric tests of the home-screen widget providers, their list services and WidgetService's
 * refresh work, driven through the shadow app widget manager. forecast builds a weather entity
 * from JSON with fixed Fahrenheit values, so each expected Celsius text follows by arithmetic, and
 * tests save it as a place's cached weather under a lat,lng key. setUp empties state that outlives
 * a test, JobIntentService's static enqueuer map and WidgetStore's static sets and per-widget
 * addresses, and makes AsyncTasks run inline. place keeps only the provider under test registered,
 * creates a widget and waits for it to draw; refresh work the providers queue is then run by hand
 * through runQueuedRefresh rather than by the job scheduler.
 */
package com.weather.local.forecast.channel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.SettingActivity;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Location;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.notifications.OngoingNotificationTest;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The home-screen widgets, driven through the app widget manager as a launcher drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Cache keys are latitude and longitude joined by a comma, the same form the refresh intents
     * carry.
     */
    private static final String LONDON = "51.5074,-0.1278";
    private static final String PARIS = "48.8566,2.3522";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** 12 hours from 50 °F up and 8 days with max 60+ °F / min 40+ °F, updated at the given time. */
    static WeatherEntity forecast(long updatedTime) {
        // Times start now and step by an hour for hours and a day for days, in seconds.
        long t = System.currentTimeMillis() / 1000;
        // Current values: 50.2 °F reads as 10 °C ((50.2 − 32) × 5 / 9 ≈ 10.1), humidity 0.81 as
        // 81%, precipitation 0.4 as 40% and wind 10 as 16 km/h in the checks below.
        StringBuilder sb = new StringBuilder("{\"timezone\":\"Europe/London\",\"offset\":0,\"currently\":{\"time\":" + t
                + ",\"summary\":\"Light Rain\",\"icon\":\"rain\",\"temperature\":50.2,\"humidity\":0.81,\"windSpeed\":10,"
                + "\"uvIndex\":5.8,\"precipProbability\":0.4,\"precipType\":\"rain\"},\"hourly\":{\"data\":[");
        // Hour i is 50 + 2i °F, so hour 0 reads 10, hour 1 (52 °F) reads 11 and hour 4 (58 °F)
        // reads 14.
        for (int i = 0; i < 12; i++) {
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(t + i * 3600L)
                    .append(",\"icon\":\"rain\",\"temperature\":").append(50 + i * 2).append("}");
        }
        sb.append("]},\"daily\":{\"data\":[");
        // Day i has a max of 60 + 2i and a min of 40 + 2i °F: day 0 reads 16 and 4, day 1's max
        // (62 °F) reads 17.
        for (int i = 0; i < 8; i++) {
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(t + i * 86400L).append(",\"icon\":\"rain\",\"temperatureMin\":")
                    .append(40 + i * 2).append(",\"temperatureMax\":").append(60 + i * 2).append("}");
        }
        WeatherEntity weather = WeatherUtils.parseWeather(sb.append("]}}").toString());
        // The update time is set after parsing, so a test can make the cache fresh or stale.
        weather.setUpdatedTime(updatedTime);
        return weather;
    }

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps each service's job scheduler in a static map; a scheduler of an
        // earlier test's application would swallow this test's work.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The widgets load their weather in AsyncTasks; run on the calling thread, their results
        // reach the main looper in the same order on any machine, not after a thread's timing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // WidgetStore's collections are static and would carry pending places and list pages over
        // from an earlier test.
        WidgetStore.pendingAddressKeys.clear();
        WidgetStore.hourlyNextWidgetIds.clear();
        WidgetStore.dailyNextWidgetIds.clear();
        // Widget ids 0 to 19 get an empty address so a reused id starts with no place.
        for (int id = 0; id < 20; id++) {
            WidgetStore.setWidgetAddressId(id, "");
        }
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private void addAddress(String name, double lat, double lng) {
        Preference.addDataBase(context, TestSupport.place(name, lat, lng));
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
            // Receivers that are not BaseWidgetProvider subclasses stay registered.
            if (receiver instanceof BaseWidgetProvider && !kept.contains(receiver.getClass())) {
                context.unregisterReceiver(receiver);
            }
        }
    }

    /** Places a widget and waits until its weather load has drawn the given view. */
    private int place(Class<? extends BaseWidgetProvider> provider, int layout, int viewId) throws Exception {
        keepOnly(provider);
        int id = widgets.createWidget(provider, layout);
        // A placed widget counts as drawn once the given view has any text, within 5 seconds.
        TestSupport.waitFor(() -> !text(id, viewId).isEmpty(), 5000);
        return id;
    }

    private String text(int widgetId, int viewId) {
        TextView view = widgets.getViewFor(widgetId).findViewById(viewId);
        // A layout without that view reads as empty, which place's wait treats as not drawn yet.
        return view == null ? "" : view.getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    private void click(int widgetId, int viewId) throws Exception {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // The condition never holds, so this just waits out 600 ms for the click and any loads it
        // starts.
        TestSupport.waitFor(() -> false, 600);
    }

    private boolean refreshQueued() {
        // A refresh counts as queued while the job scheduler holds a pending job with this id.
        return context.getSystemService(JobScheduler.class).getPendingJob(189400) != null;
    }

    private void sendAction(Class<?> provider, int widgetId, String action) throws Exception {
        // An explicit broadcast to the provider carrying the widget id and the action name under
        // the widget-action extra.
        context.sendBroadcast(new Intent(context, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("com.weather.local.forecast.channelWIDGET_ACTION", action));
        TestSupport.waitFor(() -> false, 600);
    }

    /**
     * Sends the options change a launcher sends after a resize; the width stays at 320 and only
     * the maximum height varies.
     */
    private void resize(Class<?> provider, int widgetId, int maxHeight) throws Exception {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        TestSupport.waitFor(() -> false, 300);
    }

    /** Runs the refresh work as the job scheduler does, with the intents BaseWidgetProvider queues, in one service. */
    private void runQueuedRefresh(String... addressKeys) throws Exception {
        WidgetService service = Robolectric.setupService(WidgetService.class);
        // onHandleWork is not public, so it is reached by reflection and called once per place on
        // the same service instance.
        Method work = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        for (String addressKey : addressKeys) {
            // Each intent carries the refresh flag and one place key.
            work.invoke(service, new Intent().putExtra("com.weather.local.forecast.channelWIDGET_REFRESH", "")
                    .putExtra("ADDRESS_ENTITY_ID", addressKey));
        }
    }

    private RemoteViewsService.RemoteViewsFactory listFactory(Class<? extends RemoteViewsService> service, int widgetId) {
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(service).onGetViewFactory(intent);
        // onCreate is called before any count or row is read, as a widget host would call it.
        factory.onCreate();
        return factory;
    }

    private static String row(RemoteViewsService.RemoteViewsFactory factory, int position, int viewId) {
        RemoteViews views = factory.getViewAt(position);
        // Applying the RemoteViews inflates a real view so the row's text can be read.
        View row = views.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void currentWeatherWidgetsShowTheCachedWeatherOfTheirPlace() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        // The loop leaves id at the last case, the 5x2 widget, whose details are checked after it.
        Object[][] cases = {{WidgetProvider_4x2.class, R.layout.view_widget_4x2},
                {WidgetProvider_5x1.class, R.layout.view_widget_5x1}, {WidgetProvider_5x2.class, R.layout.view_widget_5x2}};
        int id = 0;
        for (Object[] c : cases) {
            id = place((Class<? extends BaseWidgetProvider>) c[0], (int) c[1], R.id.tv_widget_address_name);
            assertEquals("London", text(id, R.id.tv_widget_address_name));
            // 10 is 50.2 °F in Celsius; the next arrow is hidden because London is the only place.
            assertEquals("10", text(id, R.id.tv_widget_temperature));
            assertEquals("C", text(id, R.id.tv_widget_temp_unit));
            assertEquals(View.GONE, visibility(id, R.id.iv_next_widget));
        }
        // Fresh cached weather is drawn without queuing a refresh.
        assertFalse(refreshQueued());
        // The 5x2 widget adds the details.
        assertEquals("81%", text(id, R.id.tv_humidity));
        // The wind of 10 shows as 16 km/h, and UV 5.8 shows as Moderate.
        assertEquals("16 km/h", text(id, R.id.tv_wind));
        assertEquals("(Rain) 40%", text(id, R.id.tv_rain_probability));
        assertEquals("Moderate", text(id, R.id.tv_uv_index));
    }

    @Test
    public void everyWidgetOfAProviderIsDrawnInOneUpdatePass() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        // Two widgets of one provider; waiting on the second and then checking both shows one pass
        // drew them all.
        int[] ids = widgets.createWidgets(WidgetProvider_4x2.class, R.layout.view_widget_4x2, 2);
        TestSupport.waitFor(() -> !text(ids[1], R.id.tv_widget_temperature).isEmpty(), 5000);
        assertEquals("10", text(ids[0], R.id.tv_widget_temperature));
        assertEquals("10", text(ids[1], R.id.tv_widget_temperature));
    }

    @Test
    public void transparentWidgetsShowTheCachedWeather() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        int id = place(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1, R.id.tv_temp);
        assertEquals("London", text(id, R.id.tv_address_name));
        assertEquals("10", text(id, R.id.tv_temp));
        id = place(WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1, R.id.tv_temp);
        assertEquals("London", text(id, R.id.tv_address_name));
        assertEquals("10", text(id, R.id.tv_temp));
    }

    @Test
    public void listWidgetsShowWeatherAndFiveHoursAndDays() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        Object[][] cases = {{WidgetProvider_4x3.class, R.layout.view_widget_4x3},
                {WidgetProvider_5x3.class, R.layout.view_widget_5x3}, {WidgetProvider_4x4.class, R.layout.view_widget_4x4}};
        for (Object[] c : cases) {
            int id = place((Class<? extends BaseWidgetProvider>) c[0], (int) c[1], R.id.tv_widget_address_name);
            assertEquals("London", text(id, R.id.tv_widget_address_name));
            assertEquals("10", text(id, R.id.tv_widget_temperature));
            RemoteViewsService.RemoteViewsFactory hours = listFactory(WidgetHourlyService.class, id);
            // The hourly list shows five of the 12 hours: row 0 is hour 0 (50 °F, 10) and row 4 is
            // hour 4 (58 °F, 14).
            assertEquals(5, hours.getCount());
            assertEquals("10", row(hours, 0, R.id.tv_temp_max_item_widget_hourly));
            assertEquals("14", row(hours, 4, R.id.tv_temp_max_item_widget_hourly));
            RemoteViewsService.RemoteViewsFactory days = listFactory(WidgetDailyService.class, id);
            // Day 0's max and min, 60 and 40 °F, read 16 and 4.
            assertEquals("16", row(days, 0, R.id.tv_temp_max_item_widget_hourly));
            assertEquals("4", row(days, 0, R.id.tv_temp_min_item_widget_hourly));
        }
    }

    @Test
    public void transparentListWidgetsShowDetailsAndLists() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        for (Object[] c : new Object[][]{{WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4},
                {WidgetTransparentProvider_5x4.class, R.layout.view_widget_transparent_5x4}}) {
            int id = place((Class<? extends BaseWidgetProvider>) c[0], (int) c[1], R.id.tv_temp);
            assertEquals("London", text(id, R.id.tv_address_name));
            assertEquals("10", text(id, R.id.tv_temp));
            assertEquals("81%", text(id, R.id.tv_humidity));
            assertEquals("16 km/h", text(id, R.id.tv_wind));
            assertEquals("(Rain) 40%", text(id, R.id.tv_rain_probability));
            // Row 1 of each list: hour 1 at 52 °F reads 11, and day 1's max at 62 °F reads 17.
            assertEquals("11", row(listFactory(WidgetHourlyService.class, id), 1, R.id.tv_temp_max_item_widget_hourly));
            assertEquals("17", row(listFactory(WidgetDailyService.class, id), 1, R.id.tv_temp_max_item_widget_hourly));
        }
    }

    @Test
    public void listRowsAreDashedWithoutData() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        // No weather is cached, so the list rows have nothing to show.
        keepOnly(WidgetProvider_4x4.class);
        int id = widgets.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_4x4);
        // Both lists fill their rows with dashes, here hourly row 0 and daily row 4.
        assertEquals("--", row(listFactory(WidgetHourlyService.class, id), 0, R.id.tv_temp_max_item_widget_hourly));
        assertEquals("--", row(listFactory(WidgetDailyService.class, id), 4, R.id.tv_temp_min_item_widget_hourly));
    }

    @Test
    public void aShortDailyForecastFillsTheDailyList() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        WeatherEntity weather = forecast(System.currentTimeMillis());
        // Days 5 to 7 are removed, leaving five days, and the daily list must still show day 0's
        // max, 16.
        weather.getDaily().getData().subList(5, 8).clear();
        ApplicationModules.getInstants().saveWeatherData(context, LONDON, weather);
        int id = place(WidgetProvider_4x4.class, R.layout.view_widget_4x4, R.id.tv_widget_temperature);
        assertEquals("16", row(listFactory(WidgetDailyService.class, id), 0, R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void refreshFetchesTheMissingWeatherAndRedrawsTheWidget() throws Exception {
        TestSupport.startServer();
        addAddress("London", 51.5074, -0.1278);
        // With nothing cached the widget shows dashes with the spinner running and a refresh job
        // queued.
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        assertEquals("--", text(id, R.id.tv_widget_temperature));
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_refresh_widget_animation));
        assertTrue(refreshQueued());

        // The refresh fetches London from the test server, saves it and redraws; 15 seconds allows
        // for the network round trip.
        runQueuedRefresh(LONDON);
        assertTrue(TestSupport.waitFor(() -> !text(id, R.id.tv_widget_temperature).equals("--"), 15000));
        assertEquals("London", text(id, R.id.tv_widget_address_name));
        assertNotNull(ApplicationModules.getInstants().getWeatherData(context, LONDON));
    }


    @Test
    public void staleWeatherIsShownWhileARefreshIsQueued() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        // 7,200,000 ms is two hours, old enough that placing the widget both draws the cached 10
        // and queues a refresh.
        cacheLondon(System.currentTimeMillis() - 7200000L);
        int id = place(WidgetProvider_5x2.class, R.layout.view_widget_5x2, R.id.tv_widget_temperature);
        assertEquals("10", text(id, R.id.tv_widget_temperature));
        assertTrue(refreshQueued());
    }

    @Test
    public void refreshIconShowsTheSpinnerUntilTheServiceIsDone() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget_animation));
        long before = ApplicationModules.getInstants().getWeatherData(context, LONDON).getUpdatedTime();
        click(id, R.id.iv_refresh_widget);
        // The click swaps the refresh icon for the spinner and queues a refresh.
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_refresh_widget_animation));
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget));
        assertTrue(refreshQueued());

        // Weather under 30 minutes old is only redrawn, without a fetch.
        runQueuedRefresh(LONDON);
        assertTrue(TestSupport.waitFor(() -> visibility(id, R.id.iv_refresh_widget) == View.VISIBLE, 5000));
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget_animation));
        // The cached update time is unchanged, so no fetch took place.
        assertEquals(before, ApplicationModules.getInstants().getWeatherData(context, LONDON).getUpdatedTime());
    }

    @Test
    public void aDoneRefreshStopsTheSpinnerOfEveryWidgetOfThePlace() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        // Two widgets of the same place; one refresh run for London must stop both spinners.
        int first = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        int second = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        click(first, R.id.iv_refresh_widget);
        click(second, R.id.iv_refresh_widget);
        runQueuedRefresh(LONDON);
        assertTrue(TestSupport.waitFor(() -> visibility(first, R.id.iv_refresh_widget) == View.VISIBLE
                && visibility(second, R.id.iv_refresh_widget) == View.VISIBLE, 5000));
    }

    @Test
    public void refreshesOfTwoPlacesBothFinish() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        addAddress("Paris", 48.8566, 2.3522);
        cacheLondon(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context, PARIS, forecast(System.currentTimeMillis()));
        int london = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_address_name);
        int paris = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_address_name);
        // The second widget is moved to Paris before the refreshes, so the two widgets refresh
        // different places.
        click(paris, R.id.iv_next_widget);
        click(london, R.id.iv_refresh_widget);
        click(paris, R.id.iv_refresh_widget);
        assertTrue(WidgetStore.isRefreshing(london) && WidgetStore.isRefreshing(paris));

        // Both places queued in one service: each one's cache load ends its widget's refresh (the spinner's state).
        runQueuedRefresh(LONDON, PARIS);
        assertTrue(TestSupport.waitFor(() -> !WidgetStore.isRefreshing(london) && !WidgetStore.isRefreshing(paris), 5000));
    }

    @Test
    public void repliesForTwoPlacesAreBothSavedAndThenDrawn() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        assertEquals("--", text(id, R.id.tv_widget_temperature));
        // The parse-and-save tasks wait until both replies are in, as on a busy device.
        List<Runnable> background = new ArrayList<>();
        // From here AsyncTasks are collected instead of run, so both replies are handed in before
        // either is parsed and saved.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        WidgetService service = Robolectric.setupService(WidgetService.class);
        service.onWeatherResult(RequestType.WEATHER_REQUEST, OngoingNotificationTest.FORECAST, LONDON);
        service.onWeatherResult(RequestType.WEATHER_REQUEST, OngoingNotificationTest.FORECAST, PARIS);
        // Inline execution is restored before the collected tasks run, so anything they start runs
        // inline too.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        background.forEach(Runnable::run);
        // The widget shows London's new weather, and Paris's reply is saved too though no widget
        // shows it.
        assertTrue(TestSupport.waitFor(() -> text(id, R.id.tv_widget_temperature).equals("-15"), 5000));
        assertNotNull(ApplicationModules.getInstants().getWeatherData(context, PARIS));
    }

    @Test
    public void theServiceRedrawsTheWidgetsEveryHalfHour() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        int id = place(WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1, R.id.tv_temp);
        // The service is started and the setting switched to Fahrenheit; 30 minutes of looper time
        // must bring a redraw showing 50.2 °F as 50.
        Robolectric.setupService(WidgetService.class);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(TestSupport.waitFor(() -> text(id, R.id.tv_temp).equals("50"), 3000));
    }

    @Test
    public void aFailedFetchMarksThePlacePendingAndStopsTheSpinner() throws Exception {
        // Starting and at once stopping the server makes the fetch fail.
        TestSupport.startServer();
        TestSupport.stopServer();
        addAddress("London", 51.5074, -0.1278);
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        click(id, R.id.iv_refresh_widget);
        // Jobs queued by the click are cancelled, so the last refreshQueued check sees only what
        // the failed fetch leaves.
        context.getSystemService(JobScheduler.class).cancelAll();
        runQueuedRefresh(LONDON);
        assertTrue(TestSupport.waitFor(() -> WidgetStore.pendingAddressKeys.contains(LONDON), 15000));
        // A further second lets the failure's redraw land before the checks.
        TestSupport.waitFor(() -> false, 1000);
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget_animation));
        assertEquals("--", text(id, R.id.tv_widget_temperature));
        assertFalse(refreshQueued());
    }

    @Test
    public void noRefreshStartsOfflineOrWhileOneIsPending() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        // London is marked pending before the widget is placed, so placement draws dashes without
        // a spinner.
        WidgetStore.pendingAddressKeys.add(LONDON);
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        assertEquals("--", text(id, R.id.tv_widget_temperature));
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget_animation));
        WidgetStore.pendingAddressKeys.clear();
        // With the pending mark cleared but the network gone, neither an unknown widget action nor
        // a full widget update may start a refresh.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sendAction(WidgetProvider_4x2.class, id, "fake");
        WeatherUtils.updateWidgets(context);
        TestSupport.waitFor(() -> false, 600);
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget_animation));
        assertFalse(refreshQueued());
    }

    @Test
    public void arrowsMoveTheWidgetThroughThePlacesWithWrapAround() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        addAddress("Paris", 48.8566, 2.3522);
        cacheLondon(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context, "48.8566,2.3522", forecast(System.currentTimeMillis()));
        // Two places, so the arrows are shown.
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_address_name);
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_next_widget));
        click(id, R.id.iv_next_widget);
        assertEquals("Paris", text(id, R.id.tv_widget_address_name));
        assertEquals(1, WidgetStore.getWidgetAddressPosition(context, id));
        // Next from the last place wraps to London at position 0; previous from there wraps back
        // to Paris.
        click(id, R.id.iv_next_widget);
        assertEquals("London", text(id, R.id.tv_widget_address_name));
        click(id, R.id.iv_previous_widget);
        assertEquals("Paris", text(id, R.id.tv_widget_address_name));
        assertEquals("48.8566,2.3522", WidgetStore.getWidgetAddressId(context, id));
    }

    @Test
    public void withoutPlacesAPlaceholderOpensSetupAndArrowsDoNothing() throws Exception {
        keepOnly(WidgetProvider_4x2.class);
        // A date format is stored before placement, and the date line must follow it with the
        // weekday in front.
        SharedPreference.setString(context, "DATE_FORMAT", "MMM d, yyyy");
        int id = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        assertEquals("--", text(id, R.id.tv_widget_address_name));
        // The date line follows the chosen date format, month names included.
        assertEquals(UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, MMM d, yyyy"), text(id, R.id.tv_widget_date));
        // With no places, next leaves the position at 0 and the placeholder as it was.
        sendAction(WidgetProvider_4x2.class, id, "com.weather.local.forecast.channelWIDGET_NEXT");
        assertEquals(0, WidgetStore.getWidgetAddressPosition(context, id));
        assertEquals("--", text(id, R.id.tv_widget_address_name));
        // Tapping the placeholder opens SettingActivity with this widget's id.
        click(id, R.id.rl_widget);
        Intent setup = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(id, setup.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        keepOnly(WidgetTransparentProvider_4x1.class);
        int transparent = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        // The transparent layout's placeholder names the missing place instead of showing dashes.
        assertEquals("Location not found", text(transparent, R.id.tv_address_name));
        assertEquals("--", text(transparent, R.id.tv_temp));
    }

    @Test
    public void tappingAListPagesThroughHoursAndDaysAndWraps() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        int id = place(WidgetProvider_4x4.class, R.layout.view_widget_4x4, R.id.tv_widget_temperature);
        RemoteViewsService.RemoteViewsFactory hours = listFactory(WidgetHourlyService.class, id);
        RemoteViewsService.RemoteViewsFactory days = listFactory(WidgetDailyService.class, id);
        // Each hourly next moves the list's first row: 16, then 17, then back to hour 0's 10.
        String[] firstHours = {"16", "17", "10"};
        for (String expected : firstHours) {
            sendAction(WidgetProvider_4x4.class, id, "com.weather.local.forecast.channel.WIDGET_HOURLY_NEXT");
            // onDataSetChanged makes the factory re-read the paging state the broadcast changed,
            // as the host would after a notify.
            hours.onDataSetChanged();
            assertEquals(expected, row(hours, 0, R.id.tv_temp_max_item_widget_hourly));
        }
        // The daily list moves to a first row reading 18, then wraps back to day 0's 16.
        for (String expected : new String[]{"18", "16"}) {
            sendAction(WidgetProvider_4x4.class, id, "com.weather.local.forecast.channel.WIDGET_DAILY_NEXT");
            days.onDataSetChanged();
            assertEquals(expected, row(days, 0, R.id.tv_temp_max_item_widget_hourly));
        }
    }

    @Test
    public void tappingTheWidgetOpensTheAppAtItsPlace() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        addAddress("London", 51.5074, -0.1278);
        addAddress("Paris", 48.8566, 2.3522);
        ApplicationModules.getInstants().saveWeatherData(context, "48.8566,2.3522", forecast(System.currentTimeMillis()));
        int id = place(WidgetProvider_5x3.class, R.layout.view_widget_5x3, R.id.tv_widget_address_name);
        // The widget is moved to Paris, so tapping it must open the app at Paris, not London.
        click(id, R.id.iv_next_widget);
        click(id, R.id.rl_widget);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals("Paris", opened.getStringExtra("KEY_LOCATION_WIDGET"));
        // SettingActivity passes on to MainActivity with the place name and KEY_HAS_WIDGET set.
        SettingActivity setting =
                Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        Intent main = shadowOf(setting).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("KEY_HAS_WIDGET", false));
        MainActivity home =
                Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSupport.waitFor(() -> false, 3000);
        ViewPager pager = home.findViewById(R.id.pager);
        // Paris, the second saved place, sits on pager page 2, and its cached 50.2 °F reads 10.
        assertEquals(2, pager.getCurrentItem());
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        assertEquals("10", ((TextView) page.findViewById(R.id.tvTemperature)).getText().toString());
        assertEquals("Paris", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());

        // A name that matches no saved place leaves the first page selected.
        MainActivity other = Robolectric.buildActivity(MainActivity.class,
                new Intent(main).putExtra("KEY_LOCATION_WIDGET", "Nowhere")).setup().get();
        TestSupport.waitFor(() -> false, 3000);
        // A name matching no place falls back to page 1.
        assertEquals(1, ((ViewPager) other.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void resizingPicksTheLayoutAndShowsMinMaxWhenTallEnough() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        int id = place(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature);
        // At the default size the max and min views are empty.
        assertEquals("", text(id, R.id.tv_widget_temperature_max));
        // A maximum height of 230 is tall enough for max and min to be drawn: day 0's 16 and 4.
        resize(WidgetProvider_4x2.class, id, 230);
        TestSupport.waitFor(() -> !text(id, R.id.tv_widget_temperature_max).isEmpty(), 3000);
        assertEquals("16", text(id, R.id.tv_widget_temperature_max));
        assertEquals("4", text(id, R.id.tv_widget_temperature_min));
    }


    @Test
    public void storedHeightPicksTheLayoutPerRowCount() throws Exception {
        keepOnly(WidgetProvider_4x2.class, WidgetProvider_5x1.class);
        int two = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        int one = widgets.createWidget(WidgetProvider_5x1.class, R.layout.view_widget_5x1);
        // Heights around the switch points: 197 gives the base layout, 198 the hl one, 224 the s8
        // one and 270 the note8 one, with large resolution on from 224.
        int[][] twoRows = {{197, R.layout.view_widget_4x2}, {198, R.layout.view_widget_4x2_hl},
                {224, R.layout.view_widget_4x2_s8}, {270, R.layout.view_widget_4x2_note8}};
        for (int[] c : twoRows) {
            resize(WidgetProvider_4x2.class, two, c[0]);
            assertEquals(c[1], new WidgetProvider_4x2().getLayoutId(context));
            assertEquals(c[0] >= 224, WidgetStore.isLargeResolution(context));
        }
        // A one-row widget's height is kept apart from the two-row one: the 5x1 layout changes to
        // s8 while the 4x2 keeps note8 from its last resize.
        resize(WidgetProvider_5x1.class, one, 100);
        assertEquals(R.layout.view_widget_5x1_s8, new WidgetProvider_5x1().getLayoutId(context));
        assertEquals(R.layout.view_widget_4x2_note8, new WidgetProvider_4x2().getLayoutId(context));
    }

    @Test
    public void clockTickRedrawsTheWidgets() throws Exception {
        addAddress("London", 51.5074, -0.1278);
        cacheLondon(System.currentTimeMillis());
        int id = place(WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1, R.id.tv_temp);
        // The setting changes without a redraw; the clock tick alone must redraw in Fahrenheit,
        // 50.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(TestSupport.waitFor(() -> text(id, R.id.tv_temp).equals("50"), 3000));
    }
}
