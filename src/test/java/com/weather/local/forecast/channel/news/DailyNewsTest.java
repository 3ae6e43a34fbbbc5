/*
 * Robolectric tests for the once-a-day weather card that appears when the screen comes on while
 * the app is in the background. Each test starts the test server and saves Hanoi as the place in
 * setUp, then drives broadcasts, services and views directly. started() drains the queue of
 * started services and runs the screen service inline. screenOn() sends the screen-on broadcast,
 * checks that the data service was asked for, creates it and waits for a new dialog. The tests
 * cover refetching a stale cache, one showing per day, the confirmed off switch, the detail and
 * settings links, the turn-off hint counter, the banner slot and the cases with no place or no
 * loaded weather.
 */
package com.weather.local.forecast.channel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.gms.ads.AdView;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.notifications.OngoingNotificationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The daily weather card on the day's first screen-on. */
@RunWith(RobolectricTestRunner.class)
public class DailyNewsTest {
    /**
     * Robolectric's application instance; broadcasts, started-service queues and preferences all
     * go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server has to be running before anything fetches a forecast, which is why it is
        // started before the place is saved.
        TestSupport.startServer();
        // Saves a single place; the second test removes it again through index 0.
        Preference.addDataBase(app, OngoingNotificationTest.hanoi());
        BaseApplication.disable(); // the app is not in the foreground
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Names of the services started since the last call, the screen service run as the system would. */
    private List<String> started() {
        // Intents that ScreenService starts while it runs inline join the same queue, so this loop
        // also collects them in the same call.
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(ScreenService.class.getName())) {
                // Creating the service and running startCommand stands for the system starting it,
                // so whatever it registers or starts takes effect before the next intent is read.
                Robolectric.buildService(ScreenService.class, intent).create().startCommand(0, 1);
            }
        }
        return names;
    }

    /** The screen comes on; the card shows once the data service has what it needs. */
    private Dialog screenOn(ServiceController<GetDataService>[] service) throws Exception {
        // The dialog shown before the broadcast is kept, so the wait below ends only when a
        // different one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The condition never holds, so the call only gives the broadcast's work its full 100 ms.
        TestSupport.waitFor(() -> false, 100);
        assertTrue(started().contains(GetDataService.class.getName()));
        // The array is an out-parameter: the caller gets the controller and can later check
        // whether the service stopped itself.
        service[0] = Robolectric.buildService(GetDataService.class).create();
        // Waits up to 10 s because a stale or empty cache means a network fetch happens before the
        // card is built.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before, 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void drawerToggleThenFirstScreenOnShowsTheFetchedCardOnce() throws Exception {
        // Opening the home screen fetches Hanoi's weather, and the next line waits up to 8 s for
        // it to be cached under KEY.
        MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.0285, 105.8542);
        TestSupport.waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, OngoingNotificationTest.KEY) != null, 8000);
        // Marks the app as not in the foreground again, now that the home screen has been opened.
        BaseApplication.disable();
        WeatherEntity old = WeatherUtils.parseWeather(OngoingNotificationTest.FORECAST);
        old.setUpdatedTime(1L);
        ApplicationModules.getInstants().saveWeatherData(app, OngoingNotificationTest.KEY, old);
        ToggleButton toggle = home.findViewById(R.id.tg_daily_weather_news);
        toggle.performClick();
        // Turning the feature on in the drawer starts the screen service that listens for
        // screen-on.
        assertTrue(started().contains(ScreenService.class.getName()));

        // The stale cache is fetched again before the card shows.
        ServiceController<GetDataService>[] service = new ServiceController[1];
        Dialog card = screenOn(service);
        assertTrue(card.isShowing());
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, OngoingNotificationTest.KEY);
        assertTrue(cached.getUpdatedTime() > 1L);
        assertEquals("Hanoi, Vietnam", text(card, R.id.tv_address_name));
        // The card shows whole degrees Celsius, converted by the test helper from the cached
        // temperature.
        assertEquals(String.valueOf(TestSupport.celsius(cached.getCurrently().getTemperature())),
                text(card, R.id.tvTemperature));
        // On an early showing the turn-off hint is visible; the second test shows it hidden once
        // the counter reaches 10.
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_turn_off_feature).getVisibility());

        card.findViewById(R.id.btn_got_it).performClick();
        TestSupport.waitFor(() -> false, 100);
        assertFalse(card.isShowing());
        // Dismissing the card also ends the data service, which stops itself.
        assertTrue(shadowOf(service[0].get()).isStoppedBySelf());

        // A later screen-on the same day shows nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> false, 100);
        // Only the data service is checked: the screen service may still react, but on the same
        // day it must not ask for data.
        assertFalse(started().contains(GetDataService.class.getName()));

        // Turning it off in the drawer asks first; once off, the next day's screen-on shows nothing.
        toggle.performClick();
        // One click on the toggle only opens a confirmation; the setting stays on until the
        // dialog's negative button is pressed.
        assertTrue(WeatherNewsUtils.isWeatherNewsEnabled(app));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(WeatherNewsUtils.isWeatherNewsEnabled(app));
        // Overwrites the stored once-a-day flag, so only the now-disabled setting can keep the
        // data service from starting.
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> false, 100);
        assertFalse(started().contains(GetDataService.class.getName()));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void moreDetailsAppSettingsAndTheTurnOffHint() throws Exception {
        // This test does not open the home screen, so it switches the feature on directly and then
        // drains the starts this caused.
        WeatherNewsUtils.setWeatherNewsEnabled(app, true);
        started();
        ServiceController<GetDataService>[] service = new ServiceController[1];
        Dialog card = screenOn(service);
        card.findViewById(R.id.btn_more_details).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra("OPEN_APP_SETTINGS"));
        assertFalse(card.isShowing());

        // After ten showings the hint is gone; the settings link opens the app's drawer.
        PreferenceHelper.setInt(app, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 10);
        // Resets the once-a-day flag so the next screen-on may show a card again.
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        card = screenOn(service);
        assertEquals(View.GONE, card.findViewById(R.id.ll_turn_off_feature).getVisibility());
        card.findViewById(R.id.tv_link_app_settings).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("OPEN_APP_SETTINGS"));

        // No place to show: the service ends without a card.
        Preference.removeDataBase(app, 0);
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        Dialog last = ShadowDialog.getLatestDialog();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> false, 100);
        started();
        ServiceController<GetDataService> empty = Robolectric.buildService(GetDataService.class).create();
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theCardAndTheCardScreenPutTheirBannerInTheAdSlot() throws Exception {
        // Fresh cached weather shows the card at once, before the banner is made.
        WeatherEntity fresh = WeatherUtils.parseWeather(OngoingNotificationTest.FORECAST);
        // A current updated time keeps the cache fresh, so creating the service shows the card
        // without any fetch, as the assertion that follows checks.
        fresh.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(app, OngoingNotificationTest.KEY, fresh);
        Robolectric.buildService(GetDataService.class).create();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        // The card is drawn as an overlay window, because it appears while no activity of the app
        // is in front.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, card.getWindow().getAttributes().type);
        // Each unfilled banner is replaced by the next try, which takes its place in the slot.
        TestSupport.waitFor(() -> false, 200);
        // After 200 ms the first child of the ad container must be a banner view, whichever
        // attempt filled it.
        assertTrue(((ViewGroup) card.findViewById(R.id.ll_ads_weather_news)).getChildAt(0) instanceof AdView);

        // The class name is used as it stands; setup runs the activity through create, start and
        // resume before its ad slot is checked.
        DailyNewsDIalogActivity screen = Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get();
        TestSupport.waitFor(() -> false, 200);
        assertTrue(screen.llAdsWeatherNews.getChildAt(0) instanceof AdView);
    }

    @Test
    public void aPlaceWithoutLoadedWeatherShowsNoEmptyCard() throws Exception {
        // This test saves no weather for the place, so the dialog must decline to show; the
        // callback passed in does nothing.
        WeatherNewsDialog news = new WeatherNewsDialog();
        news.show(app, dialog -> { });
        assertFalse(news.isDialogShowing());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when no dialog was ever made, or when the latest one is not showing.
        assertTrue(latest == null || !latest.isShowing());
    }
}
