/*
 * Exercises the home screen end to end in Robolectric; each test starts the local test server
 * through TestSupport and stops it afterwards. Most tests begin with firstRun, which passes the
 * settings screen and waits until the first page shows weather. Results are then read from the
 * current page fragment, from dialogs recorded by ShadowDialog and from toasts recorded by
 * ShadowToast; some tests run services and AsyncTasks by hand. Location detection is simulated by
 * deviceAt, which configures the shadow LocationManager, and by runLocationService, which runs the
 * location work and any address lookups it starts. Preferences and caches read through
 * ApplicationModules and PreferenceHelper let the assertions see what the app stored.
 */
package com.weather.local.forecast.channel.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.SettingActivity;
import com.weather.local.forecast.channel.adapter.DetailsAdapter;
import com.weather.local.forecast.channel.adapter.LocationPagerAdapter;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.fragments.WeatherHomeFragment;
import com.weather.local.forecast.channel.helper.GeoPlaceStore;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.GeoPlace;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.VolleyRequester;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.service.FetchAddressIntentService;
import com.weather.local.forecast.channel.service.LocationService;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import server.WeatherStandInServer;

/** First run, the home page of a place, its refresh, detection of the current place and the page's detail views. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Cache key of the place the server's IP lookup resolves to, written as latitude,longitude
     * like the other weather keys.
     */
    private static final String HANOI = "21.0285,105.8542";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Settings screen, Done, then the home screen once its first page shows weather. */
    private MainActivity firstRun(boolean fahrenheit) throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        if (fahrenheit) {
            // Clicking the toggle switches the temperature to Fahrenheit; left alone, the page
            // shows Celsius.
            setting.findViewById(R.id.tgTemperature_setting).performClick();
        }
        setting.findViewById(R.id.tvDone).performClick();
        // Done only records the start of MainActivity, and Robolectric does not launch it, so the
        // activity is built from that intent.
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Up to 15 s is allowed because the first page fetches its forecast from the server.
        assertTrue(TestSupport.waitFor(() -> loaded(home), 15000));
        return home;
    }

    private static WeatherHomeFragment page(MainActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // getItem returns the adapter's fragment for the current index, which gives access to the
        // page's view and its methods.
        return (WeatherHomeFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static boolean loaded(MainActivity home) {
        View view = page(home).getView();
        // getView is null until the fragment is attached, and "--" is the placeholder shown until
        // weather is bound.
        return view != null && !"--".equals(text(view, R.id.tvTemperature));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a day of a page's daily strip; once its 24 hours are listed, gives the texts of the first row. */
    private static String openDay(MainActivity home, RecyclerView days, int position) throws InterruptedException {
        // The day row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null.
        days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_day_of_week).performClick();
        idle();
        // A tapped day lists its hours in hourlyLocationFragment, while More hours uses
        // hourlyFragment.
        ListView rows = home.hourlyLocationFragment.getView().findViewById(R.id.lvHour);
        assertTrue(TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 24, 10000));
        StringBuilder texts = new StringBuilder();
        // Row 0 is built straight from the adapter without a recycled view, so it does not depend
        // on the ListView having laid out.
        collectTexts(rows.getAdapter().getView(0, null, rows), texts);
        return texts.toString();
    }

    /**
     * Walks the tree depth first in child order, adding each TextView's text followed by '|'.
     * Views that are neither text nor group are skipped, so two rows compare equal only when every
     * text matches in the same order.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String title(MainActivity home) {
        return text(home.findViewById(R.id.toolbar), R.id.tvTitle);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs the enqueued location work and the address service it starts. */
    private void runLocationService() throws Exception {
        // Robolectric creates the service but does not run its queued work, and onHandleWork is
        // protected, so the method is called through reflection.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Method work = LocationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(app, LocationService.class));
        idle();
        Intent started;
        // Drains the queue of started services, running only address lookups; any other started
        // service is taken off the queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (FetchAddressIntentService.class.getName().equals(started.getComponent().getClassName())) {
                FetchAddressIntentService fetch = Robolectric.buildService(FetchAddressIntentService.class, started).create().get();
                Method handle = FetchAddressIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(fetch, started);
            }
        }
    }

    private void deviceAt(double lat, double lng, boolean gps) {
        // Both location permissions are granted so the app may read the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // gps sets whether the GPS provider is on; passing false leads the app to its GPS settings
        // prompt.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Only the network provider gets a last known fix, at the given coordinates.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test
    public void firstRunSavesTheSettingsAndOpensTheHomePageOfTheIpPlace() throws Exception {
        MainActivity home = firstRun(true);
        // Done stores remember and the temperature choice as strings, notifications as "false" and
        // current location as true.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
        // The splash is hidden once the first page has loaded.
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());

        View page = page(home).getView();
        // This is the IP place's name, with no space after the comma.
        assertEquals("Hanoi,Vietnam", title(home));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        // Fahrenheit was chosen but the wind stays in km/h, so the toggle does not change the wind
        // unit.
        assertTrue(text(page, R.id.tvWind), text(page, R.id.tvWind).matches("\\d+ km/h, \\S+"));
        assertTrue(text(page, R.id.tv_rain_probability), text(page, R.id.tv_rain_probability).endsWith("%"));
        // The forecast is cached under the place's coordinates and is also kept as the lock-screen
        // weather object.
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, HANOI));
        assertNotNull(PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, app));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        // Page index 2 here is the advertisement page, whose title is the advertisement string.
        assertEquals(app.getString(R.string.txt_advertisement), title(home));
        // Famous cities arrive asynchronously, so the test waits for the list to fill.
        assertTrue(TestSupport.waitFor(() -> !ApplicationModules.getInstants().getFamousCities(app).isEmpty(), 5000));

        // Later starts skip the settings screen.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ipLookupPresetsImperialUnitsForAnImperialCountry() throws Exception {
        // The shared server is replaced by one that answers IP lookups with New York.
        TestSupport.stopServer();
        // Port 0 lets the system pick a free port, and start returns the port in use.
        String base = "http://127.0.0.1:" + WeatherStandInServer.start(0, "New York");
        // Both the weather API and the IP lookup are pointed at the new server through these
        // system properties.
        System.setProperty("weather.api.base", base);
        System.setProperty("weather.ipfind.base", base);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton fahrenheit = setting.findViewById(R.id.tgTemperature_setting);
        // The lookup runs in the background, so the toggle is polled until the imperial preset
        // checks it.
        assertTrue(TestSupport.waitFor(fahrenheit::isChecked, 10000));
        // The wind and precipitation units are already stored before Done is pressed.
        assertEquals("Mph", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", ""));
        setting.findViewById(R.id.tvDone).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
    }

    @Test
    public void anIpAnswerThatIsNotAPlaceKeepsTheHomeScreenAndTheStoredCountry() throws Exception {
        MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
        GeoPlaceStore.saveCountry(app, "Vietnam");
        // AsyncTask background work now runs inline on the calling thread, so idle only has to
        // deliver its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This IP answer has a country code but an empty latitude, so it gives no usable place.
        home.onWeatherResult(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"VN\",\"latitude\":\"\"}", "");
        idle();
        // The stored country and the page title both stay as they were.
        assertEquals("Vietnam", PreferenceHelper.getStringKey("KEY_COUNTRY", app));
        assertEquals("Hanoi, Vietnam", title(home));
    }

    @Test
    public void savedPlacesReloadedInTheBackgroundReachThePagerOnlyOnTheMainThread() throws Exception {
        MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
        ViewPager pager = home.findViewById(R.id.pager);
        List<Runnable> background = new ArrayList<>();
        // Background work is collected in this list instead of running, so the test decides when
        // it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Preference.addDataBase(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        // A place is saved, and the location broadcast makes the home screen reload its places.
        app.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        idle();
        // The reload's background half runs now, and its result reaches the pager only through the
        // main looper.
        background.remove(0).run();
        // A layout pass before the reload reports back still finds the pages the pager was told of.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        idle();
        // Once idle has delivered the result, the pager counts five pages, one of them Paris.
        assertEquals(5, pager.getAdapter().getCount());
        // Moving to index 1 and then index 2 without animation makes Paris's page current.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);
        assertEquals("Paris, France", title(home));
    }

    @Test
    public void pullToRefreshReusesRecentDataAndWarnsWhenStaleAndOffline() throws Exception {
        MainActivity home = firstRun(false);
        WeatherHomeFragment page = page(home);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_refresh_layout);
        // With the server stopped, any request would fail.
        TestSupport.stopServer();
        // Toasts left from the first run are cleared, so only a toast from the refresh can be
        // read.
        ShadowToast.reset();
        // The cached forecast was just loaded, so the refresh finishes from it and shows no
        // warning.
        page.onRefresh();
        assertTrue(TestSupport.waitFor(() -> !swipe.isRefreshing(), 5000));
        assertNull(ShadowToast.getTextOfLatestToast());

        WeatherEntity stale = ApplicationModules.getInstants().getWeatherData(app, HANOI);
        // A forecast 20 minutes old is treated as stale, so the next refresh needs the network.
        stale.setUpdatedTime(System.currentTimeMillis() - 20 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(app, HANOI, stale);
        // A null active network makes the device look offline, so the refresh shows the network
        // warning.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.onRefresh();
        assertTrue(TestSupport.waitFor(() -> !swipe.isRefreshing(), 5000));
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectedDeviceLocationIsNamedByTheServerThenByTheCachedPlace() throws Exception {
        // GPS is on and the fix is in London before first run, so the location work finds the
        // device there.
        deviceAt(51.5074, -0.1278, true);
        MainActivity home = firstRun(false);
        runLocationService();
        // The title comes from the server's name for the coordinates, and the page must also
        // finish loading.
        assertTrue(TestSupport.waitFor(() -> "England, United Kingdom".equals(title(home)) && loaded(home), 15000));
        // The detected place is saved as the current address, and its forecast is cached under its
        // coordinates.
        assertEquals("England, United Kingdom", ApplicationModules.getCurrentAddress(app).getFormatted_address());
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278"));

        // A place named before is found in the cache, without the server.
        TestSupport.stopServer();
        GeoPlace place = new GeoPlace();
        place.latitude = "48.8566";
        place.longitude = "2.3522";
        place.full_address_name = "Paris, Ile-de-France, France";
        place.short_address_name = "Ile-de-France, France";
        // Paris is cached by its coordinate strings. With the server stopped, only this entry can
        // name the place, and the title uses its short name.
        GeoPlaceStore.savePlace(app, place);
        deviceAt(48.8566, 2.3522, true);
        runLocationService();
        assertTrue(TestSupport.waitFor(() -> "Ile-de-France, France".equals(title(home)), 10000));
    }

    /** A device geocoder that names every place with three address lines. */
    @Implements(Geocoder.class)
    public static class ThreeLineGeocoder {
        /**
         * Replaces Geocoder.getFromLocation while this shadow is active; every call gets the same
         * single address, whatever the coordinates and maxResults.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(Locale.UK);
            address.setAddressLine(0, "Westminster");
            address.setAddressLine(1, "London");
            address.setAddressLine(2, "United Kingdom");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = ThreeLineGeocoder.class)
    public void theDeviceGeocoderNameUsesAllItsLines() throws Exception {
        // A one-slot array lets the anonymous receiver hand its result back to the test.
        String[] sent = new String[1];
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        Intent intent = new Intent(app, FetchAddressIntentService.class)
                .putExtra("com.weather.local.forecast.channel.LOCATION_DATA_EXTRA", fix)
                .putExtra("com.weather.local.forecast.channel.RECEIVER", new ResultReceiver(null) {
                    // A ResultReceiver with a null Handler calls onReceiveResult directly inside
                    // send, so the value is set before the service call returns.
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        sent[0] = resultData.getString("com.weather.local.forecast.channel.RESULT_DATA_KEY");
                    }
                });
        // Robolectric creates the service, but onHandleIntent is protected, so it is invoked
        // through reflection on the test thread.
        FetchAddressIntentService fetch = Robolectric.buildService(FetchAddressIntentService.class, intent).create().get();
        Method handle = FetchAddressIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(fetch, intent);
        // The short name is the last two lines; the full one, cached for the full-address setting, has all three.
        assertEquals("London, United Kingdom", sent[0]);
        assertEquals("Westminster, London, United Kingdom", GeoPlaceStore.findPlace(app, "51.5074", "-0.1278").full_address_name);
    }

    @Test
    public void anAnswerForTheAddressBeforeIsNotTakenForThePageNewAddress() throws Exception {
        MainActivity home = TestSupport.openHome("Paris, France", 48.8566, 2.3522);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        long fresh = System.currentTimeMillis();
        weather.setUpdatedTime(fresh);
        // London gets a forecast stamped now; this is the time the final assertion expects to
        // survive.
        ApplicationModules.getInstants().saveWeatherData(app, "51.5074,-0.1278", weather);
        // Paris is saved 20 minutes old, so a refresh of Paris has to ask the server.
        weather.setUpdatedTime(fresh - 20 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", weather);

        // A refresh asks the server for Paris; one looper task at a time, so the page turns to London before the answer.
        page(home).onRefresh();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Queued main-looper tasks are run one at a time, sleeping 10 ms when idle so network
        // replies can arrive. The loop stops once a ProgressDialog is showing or after 1000
        // rounds.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // The page switches to London while the Paris request is still out.
        page(home).showAddress(TestSupport.place("London", 51.5074, -0.1278), false);
        // The loading dialog closing shows that the Paris answer has been handled.
        assertTrue(TestSupport.waitFor(() -> !loading.isShowing(), 10000));
        // AsyncTasks run one after another: once this one is done, so is a save the answer started.
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        assertTrue(TestSupport.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED, 10000));
        // London's entry still has the fresh time, so the Paris answer was not saved under London.
        assertEquals(fresh, ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278").getUpdatedTime());
    }

    @Test
    public void gpsOffOnFirstRunAsksOnceAndDeniedPermissionFallsBackToIp() throws Exception {
        // GPS is off while network location stays on, which makes first run show the GPS prompt.
        deviceAt(51.5074, -0.1278, false);
        MainActivity home = firstRun(false);
        AlertDialog gps = null;
        // The last AlertDialog among all shown dialogs is the one kept, and that is the GPS
        // prompt.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            gps = dialog instanceof AlertDialog ? (AlertDialog) dialog : gps;
        }
        assertEquals(app.getString(R.string.msg_gps_settings), text(gps.getWindow().getDecorView(), android.R.id.message));
        assertTrue(gps.isShowing());
        // The KEY_FIRT_SETTINGS flag is still false while the prompt is open.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", app));
        // Yes opens the system's location source settings.
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // A denied location permission for request 1004 makes the app fall back to the IP lookup
        // behind a progress dialog.
        home.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(TestSupport.waitFor(() -> !progress.isShowing(), 10000));
        // The IP place becomes the current address.
        assertEquals("Hanoi,Vietnam", ApplicationModules.getCurrentAddress(app).getFormatted_address());

        // With current location turned off nothing is looked up.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        home.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // No new dialog has appeared: the newest one is still the earlier progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void chartsAndStripsShowTheForecastAndADayTapOpensItsHours() throws Exception {
        // Bangkok is saved before first run, so it gets its own page.
        Preference.addDataBase(app, TestSupport.place("Bangkok, Thailand", 13.7563, 100.5018));
        MainActivity home = firstRun(false);
        View page = page(home).getView();
        LineChart chart = page.findViewById(R.id.line_chart_hourly);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, HANOI);
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // Hourly temperatures arrive in °F; each of the first 24 is converted to °C and rounded
        // before the range is taken.
        for (int i = 0; i < 24; i++) {
            int celsius = (int) Math.round(WeatherUtils.fahrenheitToCelsius(weather.getHourly().getData().get(i).getTemperature()));
            low = Math.min(low, celsius);
            high = Math.max(high, celsius);
        }
        // The axis pads the range by 5 below and 2 above, so hours from 24 to 31 °C give an axis
        // from 19 to 33.
        assertEquals(low - 5, chart.getAxisLeft().getAxisMinimum(), 0);
        assertEquals(high + 2, chart.getAxisLeft().getAxisMaximum(), 0);
        RecyclerView hours = page.findViewById(R.id.rvHour);
        RecyclerView days = page.findViewById(R.id.rvDay);
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals(24, hours.getAdapter().getItemCount());
        int dayCount = days.getAdapter().getItemCount();
        // At least a week of days is listed, with one chart bar per day.
        assertTrue(dayCount >= 7);
        assertEquals(dayCount, bars.getAdapter().getItemCount());

        String hanoiRow = openDay(home, days, 1);
        View hourly = home.hourlyLocationFragment.getView();
        assertTrue(text(hourly, R.id.tv_hourly_time).startsWith(app.getString(R.string.title_hourly_weather) + " "));
        long dayTime = weather.getDaily().getData().get(1).getTime();
        // The day's hours are cached under the place key, a comma and that day's time.
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(app, HANOI + "," + dayTime));

        // The same day of a place in the same time zone shows that place's own hours.
        home.handleBackPress();
        idle();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(TestSupport.waitFor(() -> loaded(home), 10000));
        RecyclerView bangkokDays = page(home).getView().findViewById(R.id.rvDay);
        // Both places list the same start time for day 1, so the differing rows show that hours
        // are kept per place.
        assertEquals(dayTime, ApplicationModules.getInstants().getWeatherData(app, "13.7563,100.5018").getDaily().getData().get(1).getTime());
        String bangkokRow = openDay(home, bangkokDays, 1);
        assertFalse(hanoiRow.equals(bangkokRow));

        // A second tap on that day is served from the cache, with the server gone.
        home.handleBackPress();
        idle();
        TestSupport.stopServer();
        // With the server stopped the rows still match, so this second tap is served from the
        // cache.
        assertEquals(bangkokRow, openDay(home, bangkokDays, 1));

        // An uncached day can't be fetched offline.
        home.handleBackPress();
        idle();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Bangkok's day 2 was never opened, so offline it can't be fetched and a toast appears.
        bangkokDays.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_day_of_week).performClick();
        idle();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineStartKeepsTheSplashAtMost4500MsThenOffersNetworkSettings() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.tvDone).performClick();
        // The same start intent launches both MainActivity instances below.
        Intent start = shadowOf(setting).getNextStartedActivity();
        // Online with current location off, a start asks nothing about the network.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Robolectric.buildActivity(MainActivity.class, start).setup();
        idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // No AlertDialog was shown, so no network prompt appeared.
            assertFalse(shown instanceof AlertDialog);
        }
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        View splash = home.findViewById(R.id.rl_splash);
        // At 4400 ms the splash is still showing, just under the 4500 ms limit.
        shadowOf(Looper.getMainLooper()).idleFor(4400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Dialog network = ShadowDialog.getLatestDialog();
        // Back while the splash and the network prompt are up neither finishes the activity nor
        // opens another dialog.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        assertEquals(network, ShadowDialog.getLatestDialog());
        // Another 200 ms passes the 4500 ms limit, and the splash is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());

        assertEquals(app.getString(R.string.msg_network_setttings), text(network.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) network).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Yes starts Wi-Fi settings for a result, with request code 115.
        ShadowActivity.IntentForResult wifi = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        assertEquals(115, wifi.requestCode);
    }

    @Test
    public void moreHoursAndMoreDaysOpenTheListScreensWithItemDetails() throws Exception {
        MainActivity home = firstRun(false);
        View page = page(home).getView();
        page.findViewById(R.id.llMoreHour).performClick();
        idle();
        ListView hours = home.hourlyFragment.getView().findViewById(R.id.lvHour);
        // More hours lists 24 rows.
        assertEquals(24, hours.getAdapter().getCount());
        // The list screen covers the home page and takes the taps that fall on it.
        View cover = home.hourlyFragment.getView();
        // An alpha of 0xFF means the cover's background is fully opaque.
        assertEquals(0xFF, Color.alpha(((ColorDrawable) cover.getBackground()).getColor()));
        assertTrue(cover.isClickable());
        // Back removes the list screen before More days is tried.
        home.handleBackPress();
        idle();

        page.findViewById(R.id.llMoreDay).performClick();
        idle();
        ListView days = home.dailyFragment.getView().findViewById(R.id.lvDay);
        int dayCount = ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount();
        // The daily list has as many rows as the page's day strip.
        assertEquals(dayCount, days.getAdapter().getCount());
        // Row 0 is built straight from the adapter, and its detail button opens a dialog.
        View row = days.getAdapter().getView(0, null, days);
        row.findViewById(R.id.tv_detail_weather_item).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecycledHourRowShowsTheRainIconAfterASnowyHour() {
        // Two hours are given, snow first and then rain; the daily data is empty.
        WeatherEntity weather = WeatherUtils.parseWeather("{\"offset\":0,\"hourly\":{\"data\":["
                + "{\"time\":1700000000,\"summary\":\"Snow\",\"icon\":\"snow\",\"precipType\":\"snow\"},"
                + "{\"time\":1700003600,\"summary\":\"Rain\",\"icon\":\"rain\",\"precipType\":\"rain\"}]},\"daily\":{\"data\":[]}}");
        DetailsAdapter adapter = new DetailsAdapter(app, new ArrayList<>(weather.getHourly().getData()), null, "UTC", 0,
                ObserverRegistry.TYPE_HOURLY, false, false);
        ListView list = new ListView(app);
        View row = adapter.getView(0, null, list);
        ImageView icon = row.findViewById(R.id.ivIconRainChanceDetail);
        assertEquals(R.drawable.ic_snow_probability, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Passing row back as convertView returns the same view, so icon is the same ImageView,
        // now bound to hour 1.
        assertEquals(row, adapter.getView(1, row, list));
        // The recycled row must switch to the rain icon rather than keep the snow one.
        assertEquals(R.drawable.ic_rain_probability, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theOnlyPageOfASingleAddressIsReboundAndGetsItsBanner() throws Exception {
        MainActivity home = TestSupport.openHome("Hanoi,Vietnam", 21.0285, 105.8542);
        ArrayList<Address> one = new ArrayList<>();
        one.add(TestSupport.place("Paris, France", 48.8566, 2.3522));
        // A new adapter over a one-address list replaces the pager's own adapter.
        LocationPagerAdapter adapter = new LocationPagerAdapter(home.getSupportFragmentManager(), one);
        ((ViewPager) home.findViewById(R.id.pager)).setAdapter(adapter);
        idle();
        View page = adapter.getItem(0).getView();
        // It is the first address's page, whose weather is kept for the lock screen.
        assertTrue(TestSupport.waitFor(() -> "Europe/Paris".equals(((WeatherEntity) PreferenceHelper.getObjectSPR(
                "KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, app)).getTimezone()), 10000));
        // A banner view exists once the page has loaded.
        assertNotNull(ObserverRegistry.pageBannerView);
        adapter.refreshPage(0);
        // Refreshing the page moves that banner into its ll_med_ads_home container.
        assertEquals(page.findViewById(R.id.ll_med_ads_home), ObserverRegistry.pageBannerView.getParent());

        // The list's only entry is replaced in place and the page is rebound; the title must
        // follow the new address.
        one.set(0, TestSupport.place("Rome, Italy", 41.9028, 12.4964));
        adapter.bindPage(0);
        assertEquals("Rome, Italy", title(home));
    }

    @Test
    public void detailButtonsOpenTheCurrentAndTheFullDetailDialogs() throws Exception {
        MainActivity home = firstRun(false);
        View page = page(home).getView();
        page.findViewById(R.id.tv_detail_currently).performClick();
        Dialog current = ShadowDialog.getLatestDialog();
        assertTrue(current.isShowing());
        // The current-conditions dialog shows wind in km/h with a direction, and rain as a
        // percentage.
        assertTrue(text(current.getWindow().getDecorView(), R.id.tvWind).matches("\\d+ km/h, \\S+"));
        assertTrue(text(current.getWindow().getDecorView(), R.id.tv_rain_probability).endsWith("%"));
        // The close icon dismisses the dialog.
        current.findViewById(R.id.iv_close_dialog).performClick();
        assertFalse(current.isShowing());

        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        // The full detail dialog shows humidity as a percentage.
        assertTrue(text(detail.getWindow().getDecorView(), R.id.tvHumidity).endsWith("%"));
    }

    @Test
    public void networkLostWarnsAndRegainedClosesTheDialogAndReloads() throws Exception {
        MainActivity home = firstRun(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The connectivity broadcast reports the loss, which appears as a toast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // Tapping the title while offline opens the network dialog.
        home.findViewById(R.id.llTitleToolbar).performClick();
        Dialog network = ShadowDialog.getLatestDialog();
        assertTrue(network.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Back online, the dialog closes by itself and the page reloads.
        assertTrue(TestSupport.waitFor(() -> !network.isShowing() && loaded(home), 10000));
        assertEquals("Hanoi,Vietnam", title(home));
    }

    @Test
    public void forecastRequestsGoOneAtATimeBesideAnHourlyOneAndAFailedRequestIsNoSuccess() throws Exception {
        List<String> got = new ArrayList<>();
        // Each result is recorded as its type followed by "ok" or by the error code, in arrival
        // order.
        WeatherRequestManager manager = new WeatherRequestManager(new WeatherCallback() {
            @Override
            public void onWeatherResult(RequestType type, String response, String tag) {
                got.add(type + " ok");
            }

            @Override
            public void onWeatherError(RequestType type, int code, String message) {
                got.add(type + " " + code);
            }
        });
        // The hourly request blocks no forecast; a second forecast while the first is out is refused at once.
        manager.requestHourlyWeather(21.03, 105.85, System.currentTimeMillis() / 1000);
        manager.getWeatherData(21.03, 105.85, 0L);
        // The second forecast request is refused at once with code -101, before any network answer
        // arrives.
        manager.getWeatherData(21.03, 105.85, 0L);
        assertEquals(Arrays.asList("WEATHER_REQUEST -101"), got);
        // The hourly request and the first forecast both succeed later, which makes three entries.
        assertTrue(TestSupport.waitFor(() -> got.size() == 3, 10000));
        assertTrue(got.containsAll(Arrays.asList("WEATHER_REQUEST ok", "WEATHER_REQUEST_HOURLY ok")));

        // A request to a closed port is reported as a failure, not as data.
        Boolean[] success = new Boolean[1];
        // Nothing listens on port 1, so the request fails and the callback reports ok as false.
        new VolleyRequester().requestString("http://127.0.0.1:1/", "CLOSED_PORT", false, (ok, result) -> success[0] = ok);
        assertTrue(TestSupport.waitFor(() -> success[0] != null, 10000));
        assertFalse(success[0]);
    }
}
