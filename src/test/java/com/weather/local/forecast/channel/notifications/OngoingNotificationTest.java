/*
 * Robolectric tests for the ongoing status-bar temperature notification, along with fixtures that
 * the daily card and daily notification tests reuse: the Hanoi place, its cache key and a fixed
 * forecast JSON. runStartedService() finds a queued intent for a given IntentService and runs it,
 * and shown() inflates a notification's custom layout to read its text. One test turns the
 * notification on through the settings screen, checks the first fetched post and a refresh
 * triggered by the 15-minute alarm in °F. The other checks that the receiver respects the setting
 * and that the service removes the notification when it is off or no place is saved.
 */
package com.weather.local.forecast.channel.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.SettingActivity;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.receiver.AlarmOngoingNotification;
import com.weather.local.forecast.channel.service.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The temperature in the status bar: first run turns it on, the 15-minute alarm keeps it fresh. */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
    /**
     * The cache key for Hanoi, its latitude and longitude joined by a comma; the daily card and
     * daily notification tests use it too.
     */
    public static final String KEY = "21.0285,105.8542";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * The single place that setUp or the tests store; its coordinates must match KEY.
     */
    public static Address hanoi() {
        return TestSupport.place("Hanoi, Vietnam", 21.0285, 105.8542);
    }

    /** Runs the service the next started intent names, as the system would. */
    static void runStartedService(Application app, Class<? extends IntentService> type) {
        // Intents for other services that come earlier in the queue are read and dropped; a
        // matching intent has to be queued.
        Intent started = shadowOf(app).getNextStartedService();
        while (!type.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(type, started).create().handleIntent();
    }

    /** The texts of the custom layout, as the status bar would show them. */
    static String shown(Application app, Notification notification, int id) {
        // RemoteViews need a parent to inflate into; a throwaway FrameLayout is enough for reading
        // the texts.
        FrameLayout parent = new FrameLayout(app);
        return ((TextView) notification.contentView.apply(app, parent).findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunTurnsItOnAndTheAlarmRefreshesIt() throws Exception {
        // The settings screen reads the address saved here, so this test has no stored place list.
        PreferenceHelper.saveObjectSPR(hanoi(), "KEY_OBJECT_ADDRESS", app);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Turns on the second, custom-layout notification setting; pressing Done saves it and
        // opens another screen.
        setting.findViewById(R.id.tg_notifi_second_settings).performClick();
        setting.findViewById(R.id.tvDone).performClick();
        // Drains the activity that Done started, so it does not remain in the queue.
        shadowOf(app).getNextStartedActivity();

        // Nothing cached yet: the service fetches the place's forecast, caches and posts it.
        runStartedService(app, NotificationService.class);
        // Waits up to 10 s, because nothing is cached and the service fetches from the test server
        // first.
        assertTrue(TestSupport.waitFor(() -> shadowOf(manager).getNotification(1122) != null, 10000));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, KEY);
        Notification notification = shadowOf(manager).getNotification(1122);
        String expected = TestSupport.celsius(cached.getCurrently().getTemperature())
                + "\u00B0C (" + cached.getCurrently().getSummary() + ")";
        assertEquals(expected, shown(app, notification, R.id.tv_temperature_second));
        assertEquals("Hanoi, Vietnam", shown(app, notification, R.id.tv_address_second));
        // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);

        // The repeating alarm starts the service again, which now shows the cache in °F.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeating alarm comes every 15 minutes.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The unit is stored as the string "true", not as a boolean.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        manager.cancelAll();
        alarm.operation.send();
        runStartedService(app, NotificationService.class);
        assertTrue(TestSupport.waitFor(() -> shadowOf(manager).getNotification(1122) != null, 5000));
        // In °F the raw cached temperature is rounded, while the °C text above goes through the
        // conversion helper.
        assertTrue(shown(app, shadowOf(manager).getNotification(1122), R.id.tv_temperature_second)
                .startsWith(Math.round(cached.getCurrently().getTemperature()) + "\u00B0F ("));
    }

    @Test
    public void turnedOffOrWithoutPlaceTheNotificationGoes() throws Exception {
        Preference.addDataBase(app, hanoi());
        WeatherEntity weather = WeatherUtils.parseWeather(FORECAST);
        // A current updated time keeps the cache fresh, so the service can post without fetching.
        weather.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(app, KEY, weather);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);

        // The receiver starts the service only while the setting is on.
        new AlarmOngoingNotification().onReceive(app, new Intent());
        runStartedService(app, NotificationService.class);
        assertTrue(TestSupport.waitFor(() -> shadowOf(manager).getNotification(1122) != null, 5000));
        // The fixed forecast's 5.0 shows as −15 °C.
        assertEquals("-15\u00B0C (Snow)", shown(app, shadowOf(manager).getNotification(1122), R.id.tv_temperature_second));

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        new AlarmOngoingNotification().onReceive(app, new Intent());
        // While the setting is off, the receiver starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        // Running the service directly while the setting is off removes the existing notification.
        Robolectric.buildIntentService(NotificationService.class).create().handleIntent();
        assertTrue(TestSupport.waitFor(() -> shadowOf(manager).getNotification(1122) == null, 5000));

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        Preference.removeDataBase(app, 0);
        // A placeholder post under 1122 shows that the service actively cancels the notification
        // when no place remains.
        manager.notify(1122, new Notification());
        Robolectric.buildIntentService(NotificationService.class).create().handleIntent();
        // No wait is used here, so the cancellation happens during handleIntent itself.
        assertNull(shadowOf(manager).getNotification(1122));
    }

    /** A cold forecast: 5 °F is -15 °C, drawn with the remapped small-icon level. */
    public static final String FORECAST = "{\"timezone\":\"Asia/Ho_Chi_Minh\",\"offset\":7,"
            + "\"currently\":{\"time\":1700000000,\"summary\":\"Snow\",\"icon\":\"snow\",\"temperature\":5.0},"
            + "\"hourly\":{\"data\":[]},\"daily\":{\"data\":[{\"time\":1699920000,\"temperatureMin\":1,"
            + "\"temperatureMax\":9,\"moonPhase\":0.5}]}}";
}
