/*
 * Runs the app end to end under Robolectric against a local WeatherStandInServer and records what
 * the first screen shows. start works in order: the server's port becomes three base-URL system
 * properties, the device location is simulated, then the launcher activity is built and followed
 * through up to three further activity starts, each settled by running the main looper. The final
 * activity's visible view tree is walked for text and drawn into a PNG. The server is stopped in a
 * finally block, so a failing step does not leave it running.
 */
package com.weather.local.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.WeatherStandInServer;

/**
 * The start: does the host's part only. Starts the stand-in server, points the app at it, sets the device
 * location (-Dstart.location=lat,lng), boots the app as a launcher tap does, runs the main looper until the
 * screen settles, prints the visible texts and saves target/start-screen.png.
 * Run with: mvn -B -ntp test -Pstart -Dstart.location=21.0285,105.8542
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port; the start.ipCity property is passed to it, null
        // when unset.
        int port = WeatherStandInServer.start(0, System.getProperty("start.ipCity"));
        String base = "http://127.0.0.1:" + port;
        // Set before any activity is built, so code that reads these properties at start sees the
        // local server.
        System.setProperty("weather.api.base", base);
        System.setProperty("weather.ipfind.base", base);
        System.setProperty("weather.radar.base", base);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The empty default makes setDeviceLocation do nothing when no location is given.
            setDeviceLocation(app, System.getProperty("start.location", ""));

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Resolves the launcher activity declared for this package; the component is set
            // explicitly so launchAndSettle can load its class by name.
            ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
            launch.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            Activity activity = launchAndSettle(launch);
            // Follows activities the current one started, such as a first screen forwarding to
            // another, for at most three hops, stopping at the first missing or component-less
            // intent.
            for (int hop = 0; hop < 3; hop++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = launchAndSettle(next);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getName());
            printTexts(root);
            // Sizes floored at 1 because createBitmap rejects a zero width or height, as for a
            // root that was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            WeatherStandInServer.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launchAndSettle(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, letting the network threads answer, for a few seconds. */
    private static void settle() throws InterruptedException {
        // 60 rounds of 100 ms give about 6 s of looper time plus 6 s of real time for other
        // threads to post their results.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void setDeviceLocation(Application app, String latLng) {
        // Expects "lat,lng"; anything without a comma, including the empty default, leaves the
        // location untouched, while a non-numeric part throws NumberFormatException.
        if (!latLng.contains(",")) {
            return;
        }
        // Permissions are granted before the fix is simulated, so location checks in the app pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLng.split(",")[0].trim()));
        location.setLongitude(Double.parseDouble(latLng.split(",")[1].trim()));
        location.setTime(System.currentTimeMillis());
        // Both providers are switched on so a request on either finds it enabled; the simulated
        // fix itself is a GPS one.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with all its children, so only what is on screen
        // prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
