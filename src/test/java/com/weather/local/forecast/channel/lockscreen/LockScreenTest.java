/*
 * Exercises the lock screen overlay under Robolectric: enabling it from home, the
 * ServiceLockScreen and LockScreen services that follow a screen-on broadcast, the windows they
 * add, the quick-settings dialog and the overlay-permission path. Robolectric only records started
 * services, so runStarted finds the matching start intent and runs create and one start command by
 * hand. overlays() reads the views added to the WindowManager, and the last one is taken as the
 * lock page. setUp allows overlay drawing; the permission test turns it off again.
 */
package com.weather.local.forecast.channel.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import androidx.appcompat.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.notifications.OngoingNotificationTest;
import com.weather.local.forecast.channel.receiver.LockScreenReceiver;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.LockScreen;
import com.weather.local.forecast.channel.service.ServiceLockScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

/** The lock screen: turned on from the home lock icon, shown on screen-on, closed by the unlock bar. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow records the views added to it, which is what overlays() reads.
     */
    private final WindowManager windows = app.getSystemService(WindowManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Without this permission the services take the settings path covered by the last test
        // instead of adding windows.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Views come back in the order they were added; the tests take the last as the lock page and
     * the one before it as the touch blocker.
     */
    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /**
     * Skips started-service intents of other classes until one for type turns up; if none is left,
     * getNextStartedService gives null and getComponent throws. The service is created and given a
     * single start command with flags 0 and start id 1.
     */
    private <T extends Service> T runStarted(Class<T> type) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(started.getComponent().getClassName()));
        ServiceController<T> controller = Robolectric.buildService(type, started).create();
        controller.startCommand(0, 1);
        return controller.get();
    }

    /** Home lock icon on, then the screen comes on: the overlay shows the first place on two pages. */
    private View turnOnAndWake(MainActivity home) throws Exception {
        // Waits up to 8 s for home to store its weather under KEY_ADD_DATABASE_WEATHER, the data
        // the lock page shows.
        TestSupport.waitFor(() -> PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                WeatherEntity.class, app) != null, 8000);
        // The lock icon turns the flag on and starts ServiceLockScreen, which is run before the
        // screen-on broadcast.
        home.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        runStarted(ServiceLockScreen.class);
        // After the screen-on broadcast and a 200 ms pause, the started LockScreen is run by hand.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> false, 200);
        runStarted(LockScreen.class);
        View lock = overlays().get(overlays().size() - 1);
        // Laid out at 1080 by 1920 so the unlock bar has a real width and height for the swipe
        // below.
        lock.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 1080, 1920);
        TestSupport.waitFor(() -> false, 200);
        return lock;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void screenOnShowsStoredWeatherAndUnlockBarCloses() throws Exception {
        MainActivity home = TestSupport.openHome("Hanoi, Vietnam", 21.0285, 105.8542);
        View lock = turnOnAndWake(home);
        // The page and the touch blocker added just before it are app overlays, the type Android 8+ lets apps add.
        View blocker = overlays().get(overlays().size() - 2);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) blocker.getLayoutParams()).type);
        WeatherEntity stored = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                WeatherEntity.class, app);
        ViewPager pager = lock.findViewById(R.id.viewpager_lock_screen);
        // Two pages: the current weather and the details page checked further down.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_address_lock));
        // The stored temperature passed through TestSupport.celsius must match the text exactly.
        assertEquals(String.valueOf(TestSupport.celsius(stored.getCurrently().getTemperature())),
                text(lock, R.id.tv_temperature_lock));
        assertEquals(stored.getCurrently().getSummary(), text(lock, R.id.tv_summary_lock));
        // The clock text must be exactly five characters, e.g. 09:41.
        assertEquals(5, text(lock, R.id.tv_time_hour_lock).length());
        // Page 1: details, dew point in the chosen unit like the temperatures.
        assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_name_lock));
        assertEquals(String.valueOf(TestSupport.celsius(stored.getCurrently().getDewPoint())),
                text(lock, R.id.tvDewPoint));

        // Sliding the unlock bar to its end closes the window.
        View bar = lock.findViewById(R.id.iv_unlock);
        // The swipe starts at x equal to half the bar's height, near its left end, and moves to x
        // equal to the bar's width, all at the vertical middle, with down, move and up 50 ms
        // apart.
        int y = bar.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getHeight() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        assertFalse(overlays().contains(lock));
        assertFalse(overlays().contains(blocker));

        // Turning it off from the home icon asks first.
        home.findViewById(R.id.ll_lock_home).performClick();
        // The first tap only opens a confirm dialog, so the flag stays on until its positive
        // button.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> !PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app), 1000));
        // Confirming stops ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Started by the receiver on screen-on, with the weather the home page stored. */
    private View wakeWithStoredWeather() {
        // Seeds the saved place, the parsed sample forecast named Hanoi and the lock flag
        // directly, then calls the receiver itself rather than going through home. Returns null
        // when no window was added.
        Preference.addDataBase(app, OngoingNotificationTest.hanoi());
        WeatherEntity weather = WeatherUtils.parseWeather(OngoingNotificationTest.FORECAST);
        weather.setAddressFormatted("Hanoi, Vietnam");
        PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", app);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        runStarted(LockScreen.class);
        return overlays().isEmpty() ? null : overlays().get(overlays().size() - 1);
    }

    @Test
    public void quickSettingsApplyOnDone() throws Exception {
        View lock = wakeWithStoredWeather();
        // Read straight from the stored sample forecast, before any fresh request.
        assertEquals("-15", text(lock, R.id.tv_temperature_lock));
        // Opening it also refreshes the place's forecast into the cache.
        assertTrue(TestSupport.waitFor(() -> ApplicationModules.getInstants()
                .getWeatherData(app, OngoingNotificationTest.KEY) != null, 10000));
        lock.findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The settings dialog is itself an app overlay window, so it can appear above the lock
        // page.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        ToggleButton lockToggle = dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton dailyToggle = dialog.findViewById(R.id.tg_notifi_screen_menu);
        assertTrue(lockToggle.isChecked());
        // Both toggles are only staged; Done applies them: the daily notification on with three
        // alarms scheduled, the lock flag off and the page removed.
        lockToggle.performClick();
        dailyToggle.performClick();
        dialog.findViewById(R.id.tvDoneLock).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertFalse(overlays().contains(lock));

        // With system notifications blocked the daily toggle can't be tapped and Done only tells so.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(11, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // wakeWithStoredWeather sets the lock flag on again, so a fresh page is shown.
        lock = wakeWithStoredWeather();
        lock.findViewById(R.id.iv_setting_lock).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The daily toggle is expected to be unclickable, and Done then only shows the
        // txt_enable_notification toast.
        assertFalse(dialog.findViewById(R.id.tg_notifi_screen_menu).isClickable());
        dialog.findViewById(R.id.tvDoneLock).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingOverlayPermissionOpensSettingsOnceThenSwitchesOff() {
        ShadowSettings.setCanDrawOverlays(false);
        // First wake without permission: no window, the overlay-permission settings screen opened,
        // and the flag kept on.
        assertNull(wakeWithStoredWeather());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Second wake: still no window, the flag switched off, and no settings screen opened
        // again.
        assertNull(wakeWithStoredWeather());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
