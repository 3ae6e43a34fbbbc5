/*
 * Robolectric tests of the unit-settings dialog and the home screen's navigation drawer. Each test
 * runs against the local test server with one saved place, London, with first run marked done,
 * Celsius, 24-hour time and the ongoing notification on. launch waits until the shown page has a
 * numeric temperature and then drops the services and activities started during startup, so later
 * checks see only what the test's own taps start. pageText reads views from whichever pager page
 * is current, and drawer clicks items inside the drawer view without opening it.
 */
package com.weather.local.forecast.channel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.MyLocationActivity;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.service.AlarmService;
import com.weather.local.forecast.channel.service.NotificationService;
import com.weather.local.forecast.channel.service.ServiceLockScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

/** Unit settings, the drawer's quick toggles and the drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Preferences are written before launch, since MainActivity reads them while it starts.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", app);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // London is saved to the database so the pager has a page to show.
        Address london = TestSupport.place("London, United Kingdom", 51.5074, -0.1278);
        Preference.addDataBase(app, london);
        launch();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private void launch() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 15 seconds for a plain integer, possibly negative, in the temperature view,
        // which marks the page's weather as drawn.
        TestSupport.waitFor(() -> pageText(R.id.tvTemperature).matches("-?\\d+"), 15000);
        // getNextStartedService pops one service per call, so looping until null empties the
        // queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services started at launch
        }
        // Started activities are cleared likewise, so nextStarted sees only what a tap starts.
        shadowOf(main).clearNextStartedActivities();
    }

    /** A text of the page in view (London). */
    private String pageText(int id) {
        ViewPager pager = main.findViewById(R.id.pager);
        // An empty string before the pager has an adapter or any page lets waitFor keep polling
        // during startup.
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return "";
        }
        // Asks the adapter for the fragment at the current position; a fragment without a view yet
        // also reads as an empty string.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView() == null ? "" : ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Taps an item of the drawer. */
    private void drawer(int id) {
        // Looks the id up inside the drawer view, so the drawer need not be opened first.
        main.findViewById(R.id.navigation_drawer).findViewById(id).performClick();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private View openUnitSettings() {
        drawer(R.id.ll_unit_settings);
        // 600 ms of looper time lets the dialog fragment be added and draw before its view is
        // fetched by the tag dialog.
        idle(600);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Picks a row of the open MaterialDialog list. */
    private static void pick(int row) {
        // The latest dialog is the list picker the row click just opened, not the unit-settings
        // fragment.
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The RecyclerView has no child rows until it is measured and laid out; a 1080 by 1920
        // frame fits the rows picked here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performClick();
        idle(100);
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void unitSettingsSavedOnDoneOnly() throws Exception {
        // Turns the shown Celsius value into Fahrenheit to compare with the page after the switch;
        // for example 10 gives 10 * 9 / 5 + 32 = 50.
        long celsius = Math.round((Double.parseDouble(pageText(R.id.tvTemperature)) * 9 / 5) + 32);
        View dialog = openUnitSettings();
        // Defaults: km/h, mbar, mm, system date.
        assertEquals(app.getString(R.string.lbl_system), ((TextView) dialog.findViewById(R.id.tv_date_format)).getText().toString());
        assertTrue(pageText(R.id.tvPressure).endsWith(app.getString(R.string.unit_mbar)));

        // The toggle and the pickers change only the dialog's own state: pressure row 1, distance
        // row 0, precipitation row 1 and date row 3.
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.rl_pressure_format).performClick();
        pick(1);
        dialog.findViewById(R.id.rl_distance_format).performClick();
        pick(0);
        dialog.findViewById(R.id.rl_precipitation_format).performClick();
        pick(1);
        dialog.findViewById(R.id.rl_date_format).performClick();
        pick(3);
        // Before Done, the stored values are still the Celsius flag false and mbar.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("mbar", SharedPreference.getString(app, "PRESSURE_UNIT", "mbar"));

        // Done saves everything at once, closes the dialog and redraws the page.
        dialog.findViewById(R.id.btn_done).performClick();
        idle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        // The pressure pick is stored as inHg, and the distance pick is stored under
        // WIND_SPEED_UNIT as Mph.
        assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", ""));
        assertEquals("Mph", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals("F", pageText(R.id.tvTypeTemperature));
        // A rounded Celsius figure converted back can differ from the page's own Fahrenheit
        // rounding, so up to 2 degrees of difference is allowed.
        assertTrue(Math.abs(Long.parseLong(pageText(R.id.tvTemperature)) - celsius) <= 2);
        assertTrue(pageText(R.id.tvPressure).endsWith(app.getString(R.string.unit_inHg)));
        assertTrue(pageText(R.id.tvWind).contains(app.getString(R.string.distance_mi)));
        assertTrue(pageText(R.id.tvPrecipitation).endsWith(app.getString(R.string.unit_in)));
        // Date row 3 gives a date ending in four year digits, then two and two, separated by
        // slashes.
        assertTrue(pageText(R.id.tvDate).matches(".*\\d{4}/\\d\\d/\\d\\d"));
        // The drawer's own temperature toggle follows the saved setting.
        assertTrue(((CompoundButton) main.findViewById(R.id.tgTemperature)).isChecked());
        // The ongoing notification is on, so it is restarted with the new units.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Closed without Done: nothing saved; reopening shows the stored values.
        dialog = openUnitSettings();
        assertTrue(((CompoundButton) dialog.findViewById(R.id.tg_temperature)).isChecked());
        // The toggle is flipped back in the dialog and the dialog is dismissed without Done, so
        // Fahrenheit stays saved and shows again on reopening.
        dialog.findViewById(R.id.tg_temperature).performClick();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        idle(100);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertTrue(((CompoundButton) openUnitSettings().findViewById(R.id.tg_temperature)).isChecked());
    }

    @Test
    public void quickTogglesChangeThePage() {
        // Each drawer toggle saves at once, with no Done step, and redraws the page.
        drawer(R.id.tgTemperature);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("F", pageText(R.id.tvTypeTemperature));
        // The notification service is restarted because setUp turned the ongoing notification on.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        drawer(R.id.tg_time_format_menu);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // Sunrise in 12-hour form: two digits, a colon, two digits, then AM or PM in either case.
        assertTrue(pageText(R.id.tvSunrise).matches("\\d\\d:\\d\\d [AaPp][Mm]"));

        drawer(R.id.tg_hide_bg);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", app));
        ImageView background = main.findViewById(R.id.ivHome);
        // Hiding the background swaps the home image for the nobg drawable.
        assertEquals(R.drawable.nobg, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quickTogglesWaitForFirstRunDone() throws Exception {
        // KEY_REMEMBER false marks the first run as not done, and a second launch reads it; the
        // toggle then changes neither the setting nor the page.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", app);
        launch();
        drawer(R.id.tgTemperature);
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("C", pageText(R.id.tvTypeTemperature));
    }

    @Test
    public void drawerItemsOpenWhatTheyName() {
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        ViewPager pager = main.findViewById(R.id.pager);
        // From page 2, Home returns the pager to page 1.
        pager.setCurrentItem(2);
        drawer(R.id.llHome);
        assertEquals(1, pager.getCurrentItem());

        drawer(R.id.llLocation);
        assertEquals(MyLocationActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Overlay permission is granted in the shadow settings before the lock-screen toggle,
        // which then saves the option and starts ServiceLockScreen.
        ShadowSettings.setCanDrawOverlays(true);
        drawer(R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        drawer(R.id.tg_alarm);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        // Counts the alarms whose pending intent targets AlarmService; the alarm toggle must
        // schedule three.
        int daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmService.class.getName())) {
                daily++;
            }
        }
        assertEquals(3, daily);
        // setUp saved the ongoing notification as on, so this tap turns it off.
        drawer(R.id.tg_notifi_ongoing);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
    }
}
