/*
 * Robolectric tests of the drawer rows that hand off to other apps through intents. Each test
 * opens the home screen for Hanoi against the local test server and clears the activities started
 * at launch. tap clicks a row, runs the main looper and pops the next activity the application
 * started, or null when none was. install registers a fake resolving activity for an intent in the
 * shadow package manager, which, once checkActivities(true) is on, decides which starts succeed.
 */
package com.weather.local.forecast.channel.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drawer rows that leave the app: rate, full version, more apps, share, feedback and report a problem. */
@RunWith(RobolectricTestRunner.class)
public class StoreSharingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        home = TestSupport.openHome("Hanoi, Vietnam", 21.03, 105.85);
        shadowOf(home).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Taps a drawer row and returns the intent it started, or null. */
    private Intent tap(int row) {
        home.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void install(Intent intent, String packageName, String activityName) {
        // A ResolveInfo with only the package and class names set is enough for the shadow package
        // manager to count the intent as handled.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void rateFullVersionAndMoreAppsOpenTheStore() {
        // Without activity checks every start is recorded, so each store intent comes back as
        // built: ACTION_VIEW with a details URI for its app.
        Intent rate = tap(R.id.llRate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.weather.local.forecast.channel", rate.getDataString());
        assertEquals("market://details?id=com.weather.today.forecast.local", tap(R.id.ll_get_full_version).getDataString());
        assertEquals("market://https://policy.example/home", tap(R.id.llMoreApp).getDataString());
    }

    @Test
    public void withoutAStoreAppRateFallsBackToTheWebPage() {
        // Turns on the check that makes starting an intent with no resolving activity fail, as on
        // a device without those apps.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.weather.local.forecast.channel";
        // Only a handler for the web details page is installed, so the rate row's store intent
        // fails and its fallback to that page is what starts.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "com.example.browser", "com.example.browser.Main");

        assertEquals(web, tap(R.id.llRate).getDataString());
        // Neither a store nor a browser for "more apps": the failure is swallowed and nothing opens.
        assertNull(tap(R.id.llMoreApp));
    }

    @Test
    public void shareOffersOnlyMatchingAppsAndNothingWithoutThem() {
        // No app handles plain-text sends yet, so share starts nothing.
        assertNull(tap(R.id.llShare));

        // One plain-text send handler is installed; the chooser then wraps a send intent aimed at
        // that package, whose text is a store link.
        install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.twitter.android", "com.twitter.Composer");
        Intent chooser = tap(R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("http://play.google.com/store/apps/details?id=com.example.weather.forecast.local.accurateweather.widget",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackAndReportAProblemOpenAMailDraft() {
        // Feedback uses ACTION_SENDTO with a mailto URI plus the address, subject and body extras.
        Intent feedback = tap(R.id.llfeedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@weather-service.example", feedback.getDataString());
        assertArrayEquals(new String[]{"feedback@weather-service.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Weather65", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Write your feedback here", feedback.getStringExtra(Intent.EXTRA_TEXT));

        // Report a problem builds the same kind of draft with its own subject and body.
        Intent report = tap(R.id.ll_report_problem);
        assertEquals("Report incorrect weather Weather65", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Describe the problem", report.getStringExtra(Intent.EXTRA_TEXT));
    }
}
