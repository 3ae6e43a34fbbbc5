/*
 * Robolectric tests of the radar screen, which shows a map page in a WebView. A shadow of WebView
 * records every loadUrl call in a static list that setUp empties, so a test can clear it just
 * before an action and compare the exact javascript: calls that action sent. A screen is opened
 * either from the home screen's radar row, using the intent that row started, or directly with the
 * place extras through openRadar. The shadow loads no pages, so page loads are played by calling
 * the WebViewClient's onPageStarted and onPageFinished by hand and then running the main looper.
 */
package com.weather.local.forecast.channel.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The radar screen: its page URL, the type menu's JavaScript calls, reload, offline and the load timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest {
    /** Keeps every URL the WebView was asked to load, javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and every test; setUp clears it, and tests
         * clear it again right before the action whose calls they compare.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Recorded before passing on to the shadow, so getLastLoadedUrl still reports the same
            // URL.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * The test application; the radar screen saves its type in the same preferences that
     * PreferenceHelper reads here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RecordingWebView.urls.clear();
    }

    /**
     * Starts the radar screen with the three extras RadarActivity reads, skipping the home screen;
     * setup() takes it through create, start and resume.
     */
    private static RadarActivity openRadar(String name, double lat, double lng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("ADDRESS_NAME", name).putExtra("ADDRESS_LAT", lat).putExtra("ADDRESS_LNG", lng);
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps like a user: ButterKnife takes the next tap only after the main looper has run. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drop-menu row titled title. */
    private static View row(RadarActivity radar, String title) {
        // Runs pending main-looper work first so the menu's list has laid out its rows before they
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = radar.findViewById(R.id.rv_drop_menu);
        // Matches the exact title text; a title not in the list ends in an AssertionError rather
        // than a null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_type_map_radar)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void tapType(RadarActivity radar, String title) {
        // The tap goes to the row's item view, not to its title.
        row(radar, title).findViewById(R.id.view_type_radar_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title color marks the active row: black for the saved type, white for the others.
     */
    private static int titleColor(RadarActivity radar, String title) {
        return ((TextView) row(radar, title).findViewById(R.id.tv_type_map_radar)).getCurrentTextColor();
    }

    @Test
    public void radarOpensAtThePagePlaceAndTheTypeMenuDrivesThePage() throws Exception {
        // The local server's port goes into the expected page URL, so the radar page must be built
        // on that same base.
        String base = "http://127.0.0.1:" + TestSupport.startServer();
        try {
            MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
            click(home, R.id.llWeatherRadar);
            // The home screen's radar row starts RadarActivity through an intent; building the
            // activity from it carries the place extras across as a real start would.
            Intent open = shadowOf(home).getNextStartedActivity();
            RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
            WebView web = radar.findViewById(R.id.web_view_radar);

            // The URL carries the coordinates as passed, 21.03 and 105.85, and the default
            // overlay, radar, with no metric parameter.
            assertEquals(base + "/en/radar-mobile?lat=21.03&lng=105.85&overlay=radar", shadowOf(web).getLastLoadedUrl());
            assertTrue(web.getSettings().getJavaScriptEnabled());
            assertEquals("Hanoi, Vietnam", text(radar, R.id.tv_address_radar));
            assertEquals("Radar", text(radar, R.id.tv_type_radar));
            // The URL handed to the callbacks is only the intent's text; what matters is that the
            // page starts and then finishes.
            shadowOf(web).getWebViewClient().onPageStarted(web, open.toString(), null);
            shadowOf(web).getWebViewClient().onPageFinished(web, open.toString());
            shadowOf(Looper.getMainLooper()).idle();
            // Once the page finishes, the spinner is gone and the WebView is shown.
            assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());
            // A page the map goes on to, such as a followed link, is shown once it has loaded too.
            shadowOf(web).getWebViewClient().onPageStarted(web, base + "/en/radar-mobile", null);
            // Starting another page hides the WebView again until that page finishes.
            assertEquals(View.INVISIBLE, web.getVisibility());
            shadowOf(web).getWebViewClient().onPageFinished(web, base + "/en/radar-mobile");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());

            click(radar, R.id.iv_drop_menu);
            assertEquals(View.VISIBLE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
            // Cleared only after the menu opens, so the list holds just the calls sent by the type
            // tap.
            RecordingWebView.urls.clear();
            tapType(radar, "Wind");
            // Wind sends two calls in this order: the overlay switch, then the unit call with
            // km/h.
            assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'wind')",
                    "javascript:W.overlays.wind.setMetric('km/h')"), RecordingWebView.urls);
            // The same tap also saves the type, relabels the type button and closes the menu.
            assertEquals("wind", PreferenceHelper.getRadarType(context));
            assertEquals("Wind", text(radar, R.id.tv_type_radar));
            assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

            RecordingWebView.urls.clear();
            // Reload recentres the map on the place first and then re-applies the saved overlay,
            // wind; both checks rely on that order.
            click(radar, R.id.btn_radar_reload);
            assertEquals("javascript:W.maps.setView([21.03,105.85])", RecordingWebView.urls.get(0));
            assertEquals("javascript:W.store.set('overlay', 'wind')", RecordingWebView.urls.get(1));

            // The on-screen back button finishes with RESULT_OK and hands back the place name; the
            // system back in another test ends with RESULT_CANCELED instead.
            click(radar, R.id.btn_back_radar);
            assertTrue(radar.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
            assertEquals("Hanoi, Vietnam", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        } finally {
            // Stopped in finally so a failing assertion still frees the server for the next test.
            TestSupport.stopServer();
        }
    }

    @Test
    public void fromTheAdPageTheRadarOpensAtTheFirstPlace() throws Exception {
        TestSupport.startServer();
        try {
            MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
            ViewPager pager = home.findViewById(R.id.pager);
            // One page past the current one is the page the test name calls the ad page; the radar
            // intent still carries the first place's name and coordinates.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            click(home, R.id.llWeatherRadar);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals("Hanoi, Vietnam", open.getStringExtra("ADDRESS_NAME"));
            assertEquals(21.03, open.getDoubleExtra("ADDRESS_LAT", 0), 0);
            assertEquals(105.85, open.getDoubleExtra("ADDRESS_LNG", 0), 0);
        } finally {
            TestSupport.stopServer();
        }
    }

    @Test
    public void fromTheAdPageTheRadarOpensAtZeroWhileTheFirstPlaceHasNoCoordinates() {
        // KEY_REMEMBER as true marks the first run as done; the settings tests show toggles
        // refused without it.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        // Offline, the current place is not looked up and keeps no coordinates.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five seconds of main-looper time lets the home screen's delayed startup work run before
        // the pager is used.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        ViewPager pager = home.findViewById(R.id.pager);
        // From page 2, the radar intent still takes the first place, whose coordinates were never
        // set.
        pager.setCurrentItem(2, false);
        click(home, R.id.llWeatherRadar);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), open.getComponent().getClassName());
        // The default of 1 in getDoubleExtra makes a missing extra fail, so the extra must be
        // present and equal to 0.0.
        assertEquals(0.0, open.getDoubleExtra("ADDRESS_LAT", 1), 0);
        assertEquals(0.0, open.getDoubleExtra("ADDRESS_LNG", 1), 0);
    }

    @Test
    public void pageUrlCarriesSavedTypeWithItsUnitAndAMissingPlaceIsZero() {
        // Saved before the screen is built, since the page URL is checked right after setup.
        PreferenceHelper.setRadarType(context, "temp");
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // Built with no extras, so latitude and longitude fall back to 0.0 in the URL.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        String url = shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
        // The Fahrenheit setting adds metric=%C2%B0F, the URL-encoded form of °F, after the temp
        // overlay.
        assertTrue(url, url.endsWith("/en/radar-mobile?lat=0.0&lng=0.0&overlay=temp&metric=%C2%B0F"));
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));

        click(radar, R.id.iv_drop_menu);
        // The saved type is drawn as the active row.
        assertEquals(Color.BLACK, titleColor(radar, "Temperature"));
        assertEquals(Color.WHITE, titleColor(radar, "Radar"));
        RecordingWebView.urls.clear();
        tapType(radar, "Clouds");
        // Clouds has no unit, so only the overlay call goes out.
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'clouds')"), RecordingWebView.urls);
        // The system back ends with RESULT_CANCELED, unlike the screen's own back button.
        radar.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(radar).getResultCode());
    }

    @Test
    public void offlineTheMenuWontOpenAndATypeChangeIsRefused() {
        RadarActivity radar = openRadar("Paris, France", 48.85, 2.35);
        // The menu is opened while still online so its rows exist; the network is cut only
        // afterwards.
        click(radar, R.id.iv_drop_menu);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        RecordingWebView.urls.clear();

        // Offline, the tap only shows a toast: no calls go out, the saved type stays radar and the
        // label stays Radar.
        tapType(radar, "Rain");
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertTrue(RecordingWebView.urls.isEmpty());
        assertEquals("radar", PreferenceHelper.getRadarType(context));
        assertEquals("Radar", text(radar, R.id.tv_type_radar));

        // The close icon still hides the menu offline; reopening it is then refused, and the toast
        // is reset first to prove the refusal shows a new one.
        click(radar, R.id.iv_close_radar);
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        ShadowToast.reset();
        click(radar, R.id.iv_drop_menu);
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatDoesNotFinishIsStoppedAfterNinetySeconds() {
        RadarActivity radar = openRadar("Paris, France", 48.85, 2.35);
        WebView web = radar.findViewById(R.id.web_view_radar);
        // Only onPageStarted is called, so the page never finishes and only the timeout can hide
        // the spinner.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_progress).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // At 89 seconds the spinner is still up; two more seconds, 91 in all, pass the 90-second
        // limit and it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(89, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_progress).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
    }
}
