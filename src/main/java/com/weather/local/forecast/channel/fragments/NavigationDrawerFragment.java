/*
 * Builds and runs the app's side drawer: it inflates the drawer layout, sends taps on its rows to
 * navigation, sharing, store and feedback actions, and keeps a set of toggles in step with stored
 * preferences. Each toggle handler saves its value through PreferenceHelper and then triggers the
 * matching side effect: alarms, the notification service, the lock-screen service, widget updates
 * or observer notifications. The ignoreToggleEvents flag lets code change the lock-screen toggle
 * without running its handler. The broadcast receiver, the EventBus event, the lock callback and
 * the unit-change overrides push changes made elsewhere back into the toggles. The host must be a
 * MainActivity that implements NavigationDrawerCallbacks, and it must call setUp with its
 * DrawerLayout before drawer actions or options-menu handling are used.
 */
package com.weather.local.forecast.channel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.tohsoft.lib.FeedbackSender;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.custom.UnitSettingsDialogFragment;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.NotificationPermissionChecker;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.PermissionHelper;
import com.weather.local.forecast.channel.helper.StoreIntents;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Event;
import com.weather.local.forecast.channel.models.Settings;
import com.weather.local.forecast.channel.news.WeatherNewsUtils;
import com.weather.local.forecast.channel.service.ServiceLockScreen;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.listener.LockSettingsListener;
import com.weather.local.forecast.channel.widget_guide.AppWidgetsGuideActivity;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockSettingsListener {

    /**
     * Receives lock-screen on/off changes made from this drawer. It is set through
     * setSettingsListener and called from onLockScreenToggled and the turn-off dialog, so it has
     * to be set before the user touches the lock-screen toggle.
     */
    private LockSettingsListener settingsListener;
    /**
     * Created in onCreate. It reports whether the system allows this app's notifications, and that
     * answer gates both notification toggles.
     */
    private NotificationPermissionChecker notificationChecker;

    public void setSettingsListener(LockSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    /**
     * Re-reads the stored values each time the fragment returns to the foreground, for example
     * after the lock-screen permission screen. Only onLockScreenToggled reads the flag, so only a
     * changed lock-screen value is swallowed here. The handlers of the other toggles still run for
     * any value that actually changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ignoreToggleEvents = true;
        // KEY_NOTIFICATION is kept as a "true"/"false" string and parsed with
        // Boolean.parseBoolean, so a missing or other value reads as false. The other keys here
        // are stored as booleans.
        notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        newsToggle.setChecked(WeatherNewsUtils.isWeatherNewsEnabled(getContext()));
        hideBgToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        // Cleared here as well, because the lock-screen handler clears the flag only when the
        // lock-screen value actually changed. setChecked with an unchanged value fires no
        // listener.
        ignoreToggleEvents = false;
    }

    /**
     * The host activity must implement this interface, and onAttach(Activity) enforces it.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called by selectItem, with 0 for the Location row and 1 for Home. It is skipped while no
         * activity is attached.
         */
        void onDrawerItemSelected(int position);
    }

    /**
     * Static, so it is shared by every instance of this fragment. It is created in setUp and used
     * by onOptionsItemSelected, which therefore needs setUp to have run.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Static and public. It is assigned in setUp and is null until then, which closeDrawer and
     * selectItem check for.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The view found by the id given to setUp. It is passed to closeDrawer so that the drawer
     * holding this fragment is the one that closes.
     */
    public static View drawerContainer;
    /**
     * The attached activity, cast in onAttach and cleared in onDetach, which is why selectItem
     * checks it for null.
     */
    private NavigationDrawerCallbacks callbacks;
    private View rootView;

    /**
     * The last value passed to selectItem. It is saved across recreation in onSaveInstanceState
     * and restored in onCreate.
     */
    private int selectedPosition = 1;
    /**
     * Whether the user has opened the drawer at least once. It is loaded from the default shared
     * preferences in onCreate, then set and stored on the first onDrawerOpened.
     */
    private boolean drawerLearned;

    // UI Views
    private MainActivity hostActivity;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton notificationToggle;
    private ToggleButton ongoingNotificationToggle;
    /**
     * This view is the one hidden in the full version, while ll_get_full_version receives the
     * click.
     */
    private View fullVersionLayout;
    private String sourceTag;
    private ToggleButton newsToggle;
    private ToggleButton hideBgToggle;
    /**
     * One-shot guard for the lock-screen toggle: while it is true, the next onLockScreenToggled
     * call clears it and returns without acting. It is set around programmatic setChecked calls
     * and before the permission request, so the state change that follows does not start the
     * service or open the turn-off dialog.
     */
    private boolean ignoreToggleEvents = false;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a context, so it is made here rather than at field initialization. initViews,
        // which runs later from onCreateView, relies on it.
        notificationChecker = new NotificationPermissionChecker(getContext());

        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        // Restores the position saved in onSaveInstanceState() under the same key. Without saved state it stays at
        // 1, the value selectItem gets for Home.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // Cast directly, so this fragment can only live in a MainActivity. The reference is kept
        // for unregisterReceiver in onDestroy and setLockCallback in onCreateView.
        hostActivity = (MainActivity) getActivity();
        // Paired with unregisterReceiver in onDestroy(). The EventBus registration below is paired with
        // the unregister there as well.
        hostActivity.registerReceiver(screenUnlockReceiver, new IntentFilter("com.weather.local.forecast.channel.unlock"));
        // Requested again in onCreateView. onOptionsItemSelected forwards items to the drawer
        // toggle.
        setHasOptionsMenu(true);
        // Register EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters through the same activity reference used to register in onCreate, so both
        // calls reach the same receiver registration.
        hostActivity.unregisterReceiver(screenUnlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread because it touches a view. newsToggle is checked for null
     * because registration happens in onCreate, before onCreateView runs initViews. Setting the
     * toggle fires onNewsToggled, which finds the stored state already matching and does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event eventType) {
        if (eventType == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (newsToggle != null) {
                newsToggle.setChecked(WeatherNewsUtils.isWeatherNewsEnabled(getContext()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * Inflates the drawer and binds its views and listeners through initViews. Only then does it
     * register the lock callback, since onLockSettingChanged writes to lockScreenToggle, which
     * initViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        initViews();
        // Registers this fragment as the activity's lock-settings listener, so
        // onLockSettingChanged can update lockScreenToggle.
        hostActivity.setLockCallback(this);
        return rootView;

    }

    /**
     * Looks up every row and toggle, sets the initial toggle states, and attaches the listeners
     * last. Because the listeners are attached after the initial setChecked calls, loading the
     * saved values runs no handler, schedules no alarm and starts no service.
     */
    public void initViews() {
        TextView txtVersionName = rootView.findViewById(R.id.tv_version);

        // If reading the package info throws, the exception is swallowed and the version text
        // keeps its layout value.
        try {
            // Display version name
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // The label and the version name are joined with one space: a label "Version" and a
            // versionName "2.1" give "Version 2.1".
            String version = getResources().getString(R.string.app_version) + " " + pInfo.versionName;
            txtVersionName.setText(version);

        } catch (Exception e) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llFeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        newsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = rootView.findViewById(R.id.tg_hide_bg);

        // Remove Weather Radar if Android version is lower than Kitkat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            llRadar.setVisibility(View.GONE);
        }

        // Every row shares this fragment as its listener, and onClick dispatches on the view id.
        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // Display Toggle button current values
        Type type = new com.google.gson.reflect.TypeToken<Settings>() {
        }.getType();
        // Settings is stored as a serialized object and read back with the Gson TypeToken type
        // above. When nothing is stored, the defaults of a new Settings are used.
        Settings settings = (Settings) preferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());
        if (settings == null)
            settings = new Settings();

        // Captured once as final and passed to the unit toggle handlers. It decides both where the
        // initial values below come from and whether later unit toggles are saved at all. A change
        // of KEY_REMEMBER takes effect only when initViews runs again.
        final boolean remember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // When system notifications are off, the daily toggle stops being clickable. The ongoing
        // toggle's state set here is overwritten by either branch below, so its final state comes
        // from the stored value or from Settings.
        boolean isNotificationsEnabled = notificationChecker.areNotificationsEnabled();
        if (isNotificationsEnabled) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // With remember true the values come from individual preference keys. Otherwise they come
        // from the Settings object, which is a fresh Settings when KEY_SETTINGS is missing.
        if (remember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            notificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Set Toggle Listeners
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onFahrenheitToggled(remember, buttonView, isChecked));
        // Each lambda forwards to a handler, and the two unit toggles also receive the captured
        // remember value.
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                onTimeFormatToggled(remember, buttonView, isChecked));
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenToggled(buttonView, isChecked));
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingNotificationToggled(buttonView, isChecked));
        hideBgToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onHideBgToggled(buttonView, isChecked));
        newsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNewsToggled(buttonView, isChecked));

        // Hide Full Version view
        updateFullVersionVisibility();
    }

    /**
     * Saves the unit as a "true"/"false" string only when remember is set. With remember false the
     * toggle changes on screen, but nothing is stored or refreshed. After saving, the ongoing
     * notification service is started again if that toggle is on, then widgets are redrawn and
     * temperature observers are notified.
     */
    private void onFahrenheitToggled(boolean remember, CompoundButton buttonView, boolean isChecked) {
        if (remember) {
            if (isChecked) {
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
            } else {
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
            }
            if (ongoingNotificationToggle.isChecked()) {
                NotificationScheduler.startNotificationService(getContext());
            }
            WeatherUtils.updateWidgets(getContext());
            ObserverRegistry.TemperatureUnitObservers.notifyObservers();
        }
    }

    /**
     * Follows the same pattern as onFahrenheitToggled for the 12-hour key. Here widgets and
     * date-time observers are updated before the ongoing notification service is started again.
     */
    private void onTimeFormatToggled(boolean remember, CompoundButton buttonView, boolean isChecked) {
        if (remember) {
            if (isChecked) {
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
            } else {
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
            }
            WeatherUtils.updateWidgets(getContext());
            ObserverRegistry.DateTimeFormatObservers.notifyObservers();
            if (ongoingNotificationToggle.isChecked()) {
                NotificationScheduler.startNotificationService(getContext());
            }
        }
    }

    /**
     * Unchecking does not turn the lock screen off directly; it opens a confirmation dialog that
     * either turns it off or rechecks the toggle. Checking stores the setting and starts the
     * service only when WeatherUtils.canShowLockScreen allows it.
     */
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreToggleEvents) {
            ignoreToggleEvents = false;
            return;
        }

        if (!isChecked) {
            showLockScreenOffDialog();
        } else {
            if (WeatherUtils.canShowLockScreen(getActivity())) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                // Relies on settingsListener having been set through setSettingsListener.
                settingsListener.onLockSettingChanged(true, "LOCK_SETTINGS");
                startLockScreenService();
            } else {
                // The permission is missing, so nothing is stored and the toggle stays checked.
                // Raising the flag means the next change of this toggle is ignored, instead of
                // opening the turn-off dialog or starting the service.
                ignoreToggleEvents = true;
                WeatherUtils.requestLockScreenPermission(getActivity());
            }
        }
    }

    /**
     * Acts only when the system allows notifications. Otherwise a toast is shown, nothing is
     * stored or scheduled, and the toggle keeps the state the user gave it. On success the alarms
     * change before the "true"/"false" string is saved.
     */
    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.scheduleDailyAlarms(getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationScheduler.cancelAlarms(getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same gate as onNotificationToggled but controls the persistent notification
     * service. It stores the value as a boolean, matching how onResume and initViews read it.
     */
    private void onOngoingNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.startNotificationService(getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationScheduler.stopNotificationService(getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the choice as a boolean and notifies the background observers whichever way it
     * changed.
     */
    private void onHideBgToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
        } else {
            preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
        }
        ObserverRegistry.HideBackgroundObservers.notifyObservers();
    }

    /**
     * Turning news on takes effect at once. Turning it off while it is enabled goes through
     * showNewsTurnOffDialog, unless MainActivity.openSettingsRequested is set. In that case news
     * is turned off directly and the flag is reset, so only this one change skips the dialog. The
     * inner enabled checks make the handler a no-op when the toggle is set to match the stored
     * state, and the dialog and onMessageEvent rely on that.
     */
    private void onNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!WeatherNewsUtils.isWeatherNewsEnabled(getContext())) {
                WeatherNewsUtils.setWeatherNewsEnabled(getContext(), true);
            }
        } else {
            if (WeatherNewsUtils.isWeatherNewsEnabled(getContext())) {
                if (((MainActivity) getContext()).openSettingsRequested) {
                    WeatherNewsUtils.setWeatherNewsEnabled(getContext(), false);
                    // The toggle is already unchecked at this point, so this call fires no
                    // listener.
                    newsToggle.setChecked(false);
                    ((MainActivity) getContext()).openSettingsRequested = false;
                } else {
                    showNewsTurnOffDialog();
                }
            }
        }
    }

    /**
     * Rechecks the toggle first so it shows news as still on while the dialog is open. That
     * setChecked runs onNewsToggled, which sees news already enabled and does nothing. Turn off
     * disables news and unchecks the toggle, whose handler then finds news disabled and returns.
     * Keep has no action and leaves the toggle checked.
     */
    public void showNewsTurnOffDialog() {
        newsToggle.setChecked(true);
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    // Not keep news and turn off
                    WeatherNewsUtils.setWeatherNewsEnabled(getContext(), false);
                    newsToggle.setChecked(false);
                }).positiveText(R.string.txt_keep)
                .build().show();
    }

    /**
     * Only hides. When the flag is false, the layout keeps its inflated visibility.
     */
    public void updateFullVersionVisibility() {
        if (FeatureFlags.isFullVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a confirmation toast and starts ServiceLockScreen, then asks for the phone-state
     * permission if it is not already granted.
     */
    private void startLockScreenService() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * Not cancelable, so the user must press one of the two buttons. Turn off stops the service,
     * stores false and notifies settingsListener. Keep raises ignoreToggleEvents and rechecks the
     * toggle, so onLockScreenToggled consumes the flag instead of acting.
     */
    private void showLockScreenOffDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(R.string.txt_off_lock_screen);

        alert.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stop lock screen service
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onLockSettingChanged(false, "LOCK_SETTINGS");
            }
        });

        alert.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });

        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The transaction is prepared immediately: any fragment tagged "dialog" is removed and the
     * transaction is added to the back stack. The dialog is created 500 ms later through a Handler
     * on the current thread's looper, which is the main thread for clicks. DialogFragment.show(ft,
     * tag) adds it to that same transaction and commits it.
     */
    private void showUnitSettingsDialog() {

        final androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Show the dialog after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Create and show the dialog.

                UnitSettingsDialogFragment unitSettingsDialogFragment = UnitSettingsDialogFragment.newInstance();
                unitSettingsDialogFragment.show(ft, "dialog");
            }
        }, 500);
    }


    /**
     * Does nothing until setUp has set the static drawerLayout.
     */
    private void closeDrawer() {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerContainer);
    }

    /**
     * Dispatches row taps by view id. Location locks the drawer closed before selecting position
     * 0, and Home selects position 1 before closing. Each of the other listed rows closes the
     * drawer first, then hands off to StoreIntents, FeedbackSender, MainActivity, a new activity
     * or the unit dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llLocation:
                closeDrawer();
                // drawerLayout is static and set in setUp. Locking keeps the drawer shut while
                // position 0 is shown.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;

            case R.id.llShare:
                closeDrawer();
                StoreIntents.shareApp(getActivity());
                break;

            case R.id.llRate:
                closeDrawer();
                StoreIntents.openPlayStore(getContext());
                break;

            case R.id.llfeedback:
                closeDrawer();

                // The subject is the localized prefix, a space, the app name from ObserverRegistry
                // and a fixed suffix. The report row below builds its subject the same way with a
                // different prefix and hint.
                String mailSubject = getString(R.string.feedback_mail_sub_str) + " " + ObserverRegistry.appName + "65";
                String initMessage = getString(R.string.feedback_hint_str);
                FeedbackSender.sendFeedback(getContext(), ObserverRegistry.feedbackEmail, mailSubject, initMessage);
                break;

            case R.id.ll_report_problem:
                closeDrawer();

                String reportSubject = getString(R.string.report_incorrect_st) + " " + ObserverRegistry.appName + "65";
                String reportMessage = getString(R.string.report_hint_str);
                FeedbackSender.sendFeedback(getContext(), ObserverRegistry.feedbackEmail, reportSubject, reportMessage);
                break;

            case R.id.llMoreApp:
                closeDrawer();
                StoreIntents.openMoreApps(getContext());
                break;

            case R.id.ll_get_full_version:
                closeDrawer();
                StoreIntents.openOwnPlayStore(getContext());
                break;

            case R.id.llWeatherRadar:
                closeDrawer();
                // openRadar is reached only when the context really is a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;

            case R.id.ll_weather_widgets:
                closeDrawer();
                Intent intent = new Intent(getContext(), AppWidgetsGuideActivity.class);
                startActivity(intent);
                break;

            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Resolves the container from the activity, so the id must belong to a view already in its
        // layout. This view and drawerLayout go into static fields used by closeDrawer and
        // selectItem.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // This toggle subclass invalidates the options menu on every open and close, but only
        // while the fragment is added. Once it is detached, getActivity() may be null.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The callback stops here when isAdded() returns false.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Stored once, the first time the drawer opens. onCreate reads the same key into
                // drawerLearned on later launches.
                if (!drawerLearned) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", drawerLearned).apply();
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Posted so it runs after the DrawerLayout's pending layout work. It turns off the drawer
        // indicator and syncs the toggle with the drawer's current open state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Fails fast with a clear message when the host activity does not implement
     * NavigationDrawerCallbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem does not call into a detached activity.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Gives the drawer toggle the first chance to consume the item. drawerToggle is static and
     * created in setUp, so setUp must have run before menu items arrive.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, which onSaveInstanceState saves. It closes the drawer when
     * reOpenDrawer is true and a drawer exists, then reports the position to the host if one is
     * still attached.
     */
    public void selectItem(int position, boolean reOpenDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && reOpenDrawer) {
            drawerLayout.closeDrawer(drawerContainer);
        }

        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }
    }

    /**
     * Called back by the activity through setLockCallback. If the value really changed,
     * onLockScreenToggled has already cleared the flag; the reset below covers the unchanged case,
     * where no listener fires.
     */
    @Override
    public void onLockSettingChanged(boolean turnOn, String sourceTag) {
        this.ignoreToggleEvents = true;  // keep the lock screen listener from reacting
        lockScreenToggle.setChecked(turnOn);
        this.ignoreToggleEvents = false;

        this.sourceTag = sourceTag;
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
    }

    /**
     * Registered for the unlock action in onCreate(Bundle) and removed in onDestroy().
     */
    private BroadcastReceiver screenUnlockReceiver = new BroadcastReceiver() {

        // Brings the lock-screen and daily-notification toggles back in line with the stored
        // values when the unlock broadcast arrives. Only the lock toggle is guarded. A change of
        // the notification toggle runs onNotificationToggled, which schedules or cancels alarms
        // and stores the same value again.
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleEvents = true;  // keep the lock screen listener from reacting
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            ignoreToggleEvents = false;
            notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }

    };

    /**
     * Mirrors a temperature unit change made elsewhere. setChecked runs onFahrenheitToggled only
     * when the value differs. With remember set, that handler then writes the same value back and
     * refreshes widgets and observers.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        // Check fahrenheit toggle value
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    /**
     * Does the same for the 12-hour format toggle, through onTimeFormatToggled.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        // Check 12h time format toggle value
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }
}
