/*
 * Robolectric tests of the widget guide screen, a ViewPager of step pages with a button that moves
 * through them. shownStep reads the current page's text and also checks that its step image has a
 * drawable; next clicks the button and runs a second of main-looper time. One test covers the
 * guide being covered by another fragment and shown again through the back stack. The other opens
 * it from the home screen and walks its four pages until the button finishes the screen.
 */
package com.weather.local.forecast.channel.widget_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetGuideTest {

    /** The step text of the page the pager shows. */
    private static String shownStep(ViewPager pager) {
        // Takes the fragment at the current position from the adapter; asserting the image is set
        // makes a page with text but no picture fail.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        assertNotNull(((ImageView) page.findViewById(R.id.iv_step_of_guide)).getDrawable());
        return ((TextView) page.findViewById(R.id.tv_step_description)).getText().toString();
    }

    private static void next(AppWidgetsGuideActivity guide) {
        guide.findViewById(R.id.ll_next_page).performClick();
        // A full second of looper time lets the page change and the button's relabel finish before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void aGuideClosedAndOpenedAgainInTheSameScreenShowsItsSteps() {
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Another screen covers the guide, and Back brings it again.
        guide.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment())
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // popBackStackImmediate brings the guide's own view back at once.
        guide.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // The current page's view must be attached to this pager again, not left in a detached
        // view.
        assertSame(pager, page.getParent());
        assertEquals(guide.getString(R.string.lbl_guide_app_widgets_step_0), shownStep(pager));
    }

    @Test
    public void guideShowsFourStepsThenOkGotItCloses() throws Exception {
        TestSupport.startServer();
        try {
            MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
            // The home screen's widgets row starts the guide; building it from that intent mirrors
            // a real start.
            home.findViewById(R.id.ll_weather_widgets).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(home).getNextStartedActivity();
            AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
            TextView button = guide.findViewById(R.id.tv_next_guide);

            // Four pages, with step 0 shown first and the button reading Next.
            assertEquals(4, pager.getAdapter().getCount());
            assertEquals("Touch and hold an empty spot on your home screen.", shownStep(pager));
            assertEquals("Next", button.getText().toString());
            String[] steps = {guide.getString(R.string.lbl_guide_app_widgets_step_1),
                    guide.getString(R.string.lbl_guide_app_widgets_step_2),
                    guide.getString(R.string.lbl_guide_app_widgets_step_3)};
            // Pages 1 to 3 each show their step; only page 3 labels the button OK, got it, and
            // none of these presses finishes the screen.
            for (int page = 1; page <= 3; page++) {
                next(guide);
                assertEquals(page, pager.getCurrentItem());
                assertEquals(steps[page - 1], shownStep(pager));
                assertEquals(page == 3 ? "OK, got it" : "Next", button.getText().toString());
                assertFalse(guide.isFinishing());
            }
            // One more press, on the last page, finishes the guide.
            next(guide);
            assertTrue(guide.isFinishing());
        } finally {
            TestSupport.stopServer();
        }
    }
}
