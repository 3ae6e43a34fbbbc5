/*
 * Robolectric tests of the app's screens when no ad loads. Each test starts WeatherStandInServer
 * before and stops it after, opens the home screen with TestSupport.openHome, then checks view
 * visibility: assertNoAdShown walks a whole view tree and fails on any shown AdView, and shownPage
 * finds the pager child currently scrolled into view. One test covers ad requests that go
 * unfilled, the other a device with no active network.
 */
package com.weather.local.forecast.channel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.radar.RadarActivity;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Ads through the stand-in that never fills: every screen takes its no-ad path. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static void assertNoAdShown(View view) {
        // An AdView may stay in the layout; it fails the check only when it and all its ancestors
        // are visible, which is what isShown reports.
        if (view instanceof AdView) {
            assertFalse("ad shown", view.isShown());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertNoAdShown(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen; null
            // if none lines up, as mid-scroll.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void unfilledAdsEndTheSplashAndLeaveEveryScreenWithoutAds() throws Exception {
        long start = SystemClock.uptimeMillis();
        MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
        // The open-app ad's last failure ends the splash before its 4.5 s timer.
        assertTrue(SystemClock.uptimeMillis() - start < 4500);
        // An always-false condition, used only to run the looper and give other threads one more
        // second.
        TestSupport.waitFor(() -> false, 1000);
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.iv_gift_home).getVisibility());
        assertNoAdShown(home.getWindow().getDecorView());

        ViewPager pager = home.findViewById(R.id.pager);
        // Jumps without animation to the next page, which is expected to show its ad layout in
        // place of the weather content.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        View adPage = shownPage(pager);
        assertEquals(View.VISIBLE, adPage.findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, adPage.findViewById(R.id.ll_home_weather).getVisibility());
        assertNoAdShown(home.getWindow().getDecorView());

        Intent radarIntent = new Intent(home, RadarActivity.class).putExtra("ADDRESS_NAME", "Hanoi, Vietnam");
        // The radar screen is built directly with the address extra, apart from the home activity.
        Activity radar = Robolectric.buildActivity(RadarActivity.class, radarIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, radar.findViewById(R.id.btn_radar_gift).getVisibility());
        assertNoAdShown(radar.getWindow().getDecorView());
    }

    @Test
    public void offlineNoAdIsRequestedTheSplashTimerEndsItAndTheExitDialogHidesItsAdSlot() throws Exception {
        // Static banner views live on between tests in the same process, so they are cleared
        // before asserting that none is created.
        ObserverRegistry.mainBannerView = null;
        ObserverRegistry.dialogBannerView = null;
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
        // Nothing ends the splash but its own 4.5 s timer.
        shadowOf(Looper.getMainLooper()).idleFor(4500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
        assertNull(ObserverRegistry.mainBannerView);

        // Back on the home screen opens the exit dialog, whose ad container must stay hidden with
        // no banner loaded.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_ads_container_exit).getVisibility());
    }
}
