package com.weather.local.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
