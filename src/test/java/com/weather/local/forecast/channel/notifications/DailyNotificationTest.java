/*
 * Robolectric tests for the three daily weather notifications. setUp swaps the default time zone
 * for one whose local time is 12:00:10, so the noon slot is due at once, and tearDown restores it.
 * fireAll() sends every scheduled alarm's pending intent and then runs each started service as
 * AlarmService. The tests check the alarms' count, interval and first trigger times, fetching and
 * caching on an empty cache, one post per slot per day, use of the current location, offline reuse
 * of the old cache and removal when no place is left.
 */
package com.weather.local.forecast.channel.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.utility.SharedPreference;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The three daily weather notifications (06, 12 and 18 h), with the device clock set to 12:00. */
@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * The zone in force before the test, kept so tearDown can put it back; otherwise the shifted
     * zone would leak into later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        zone = TimeZone.getDefault();
        // A zone whose local time is now 12:00:10, so the noon slot is due and the others are late.
        long now = System.currentTimeMillis();
        // The time of day is taken as now modulo one day, in UTC.
        long dayMs = 24 * 3600 * 1000L;
        // Example: at 03:00 UTC, now % dayMs is 10,800,000, so the offset is (43,210,000 −
        // 10,800,000 + 86,400,000) % 86,400,000 = 32,410,000 ms, or +9:00:10, which puts local
        // time at 12:00:10. Adding dayMs before the modulo keeps the result from going negative.
        long offset = (12 * 3600 * 1000L + 10000L - now % dayMs + dayMs) % dayMs;
        // An offset above half a day is turned into its negative twin, so a +20 h result becomes
        // −4 h, and every offset stays within ±12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > dayMs / 2 ? offset - dayMs : offset), "Noon"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        TestSupport.stopServer();
    }

    private void fireAll() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Every alarm is sent, not only the due one, so the service decides on its own which
            // slot is due.
            alarm.operation.send();
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Every queued intent is run as AlarmService, whatever component it names.
            Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
        }
    }

    @Test
    public void noonAlarmPostsTheFetchedWeatherOnce() throws Exception {
        Preference.addDataBase(app, OngoingNotificationTest.hanoi());
        NotificationScheduler.scheduleDailyAlarms(app);
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // One alarm for each of the three slots.
        assertEquals(3, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());

        // Nothing cached: the due slot fetches the forecast, caches it and posts it.
        fireAll();
        // Waits up to 10 s for two things: the fetched forecast is cached under the place's key,
        // and notification 1100 is posted.
        assertTrue(TestSupport.waitFor(() -> ApplicationModules.getInstants()
                .getWeatherData(app, OngoingNotificationTest.KEY) != null
                && shadowOf(manager).getNotification(1100) != null, 10000));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, OngoingNotificationTest.KEY);
        Notification posted = shadowOf(manager).getNotification(1100);
        assertEquals("Hanoi, Vietnam", shadowOf(posted).getContentTitle().toString());
        // The text is whole degrees Celsius followed by the summary in parentheses.
        assertEquals(TestSupport.celsius(cached.getCurrently().getTemperature()) + "°C ("
                + cached.getCurrently().getSummary() + ")",
                shadowOf(posted).getContentText().toString());

        // The same slot again the same day posts nothing.
        manager.cancelAll();
        fireAll();
        TestSupport.waitFor(() -> false, 500);
        assertNull(shadowOf(manager).getNotification(1100));
    }

    @Test
    public void eachSlotFirstFiresAtItsNextTimeNotAtOnce() {
        // At 12:00:10 the 6 o'clock slot has passed: it comes tomorrow morning, the 18 o'clock one tonight.
        long now = System.currentTimeMillis();
        NotificationScheduler.scheduleDailyAlarms(app);
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each first trigger lies after now and within one day, so no slot fires at once on
            // scheduling; the 06 h slot moves to tomorrow.
            assertTrue(alarm.getTriggerAtMs() > now);
            assertTrue(alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        }
    }

    @Test
    public void currentPlaceOfflineAndNoPlace() throws Exception {
        // Current location on: its place is used; offline, the old cache is posted as it is.
        Address paris = TestSupport.place("Paris, France", 48.8566, 2.3522);
        // The saved current-location address is used in place of a stored place when the flag on
        // the next line is on.
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        WeatherEntity old = WeatherUtils.parseWeather(OngoingNotificationTest.FORECAST);
        old.setUpdatedTime(1L);
        // Weather is cached under "latitude,longitude", the same form as KEY.
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", old);
        // With no active network the service cannot fetch, so it posts the stale entry.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NotificationScheduler.scheduleDailyAlarms(app);
        fireAll();
        TestSupport.waitFor(() -> false, 500);
        Notification posted = shadowOf(manager).getNotification(1100);
        assertEquals("Paris, France", shadowOf(posted).getContentTitle().toString());
        assertEquals("-15°C (Snow)", shadowOf(posted).getContentText().toString());
        // The cached entry keeps its updated time of 1, so it was not rewritten.
        assertEquals(1L, ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522").getUpdatedTime());

        // No place at all: the next day's notification is withdrawn.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // Resets the daily flag so the same slot may act again on this run.
        SharedPreference.setString(app, "com.weather.local.forecast.channel.DAILY_NOTIFICATION_FLAG", "");
        fireAll();
        // The earlier Paris notification was not cancelled here, so a null result means the
        // service removed it itself.
        assertNull(shadowOf(manager).getNotification(1100));
    }
}
