/*
 * Drives the home screen's back key in Robolectric against the local test server that TestSupport
 * starts before each test and stops after it. Each test opens the home screen for one place, then
 * sends presses through the back helper, which also steps the main looper so the drawer can
 * settle. One test goes through both buttons of the exit prompt. The other checks that an open
 * drawer, and then a pushed detail fragment, each take a press before any prompt appears.
 */
package com.weather.local.forecast.channel.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The back key on the home screen: exit dialog, drawer and detail screens. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /**
     * The home screen is opened fresh for each test, and every helper and assertion works on this
     * one activity.
     */
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Presses and releases back, then lets the drawer's slide run frame by frame. */
    private void back() {
        // Down and up are both sent, as for a real key press, so the press is complete whichever
        // half the activity acts on.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Sixty 16 ms steps move the clock about 960 ms. DrawerLayout advances its settle
        // animation only from computeScroll, and nothing draws here to call it, so each step calls
        // it directly.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void backOnHomeAsksFirstNoKeepsTheAppYesClosesIt() {
        back();
        // The prompt is the newest dialog Robolectric recorded, and the exit ad container marks it
        // as the exit prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ll_ads_container_exit));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        back();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second back builds a new prompt rather than reshowing the first one.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes finishes the activity after a short delay: it is not finishing at 100 ms but is by
        // 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backClosesAnOpenDrawerAndPopsADetailScreenWithoutAsking() throws Exception {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        back();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        ViewGroup pager = home.findViewById(R.id.pager);
        // "More hours" works once the page's forecast has arrived from the server.
        assertTrue("hourly list shown", TestSupport.waitFor(() -> {
            // Polling stops once a fragment is on the back stack, so More hours is clicked again
            // only until the forecast has arrived.
            if (home.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                return true;
            }
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // The page whose left edge equals the pager's scroll offset is the one on screen.
                if (page.getLeft() == pager.getScrollX()) {
                    page.findViewById(R.id.llMoreHour).performClick();
                }
            }
            return false;
        }, 15000));
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        shadowOf(Looper.getMainLooper()).idle();
        back();
        // Back pops the detail screen and shows the pager again, with no prompt.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The page's own loading dialog may come and go meanwhile; the exit prompt never shows.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull(shown.findViewById(R.id.ll_ads_container_exit));
        }
        assertFalse(home.isFinishing());
    }
}
