package com.weather.local.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.Location.Location;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.WeatherStandInServer;

/** Shared test helpers: the stand-in server on a free port, and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in server and points the app's base URLs at it. */
    public static int startServer() throws Exception {
        int port = WeatherStandInServer.start(0, null);
        String base = "http://127.0.0.1:" + port;
        System.setProperty("weather.api.base", base);
        System.setProperty("weather.ipfind.base", base);
        System.setProperty("weather.radar.base", base);
        return port;
    }

    public static void stopServer() {
        WeatherStandInServer.stop();
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads).
     * Counted in steps of 50 ms of looper time, each also giving other threads 50 ms, so the looper's
     * clock moves the same on a slow machine as on a fast one.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** A °F value worked out to °C by hand, (F - 32) × 5 / 9 rounded, for answers that change with the clock. */
    public static long celsius(double fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    /** A saved-address entry with coordinates. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The names of a list of addresses, in order; none for a null list. */
    public static List<String> names(List<Address> list) {
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (Address address : list) {
                names.add(address.getFormatted_address());
            }
        }
        return names;
    }

    /** After first-run setup, with one saved place: opens the home screen and waits for the splash to end and the page to load. */
    public static MainActivity openHome(String name, double lat, double lng) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        Preference.addDataBase(context, place(name, lat, lng));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.rl_splash).getVisibility() == View.GONE, 6000);
        // The page's "loading" dialog comes and goes with its first forecast; tests look at dialogs after it.
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(context, lat + "," + lng) != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()), 10000);
        return home;
    }
}
