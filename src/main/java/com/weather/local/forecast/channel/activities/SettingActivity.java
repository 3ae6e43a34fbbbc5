/*
 * First-run settings screen that picks default units and formats, lets the user change them with
 * toggles and a wind-speed dialog, and saves them when Done is tapped. onCreate first requests
 * location permission and enables news on first install. It then skips straight to MainActivity
 * when KEY_REMEMBER holds "true"; otherwise it wires the toggles to the shared Settings object.
 * System time and date formats and an IP-based location lookup preset values before the user acts.
 * Wind and precipitation units go to SharedPreference at once, while toggle choices wait in
 * Settings until Done writes them, schedules or cancels notifications and finishes.
 */
package com.weather.local.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.helper.CountryUnits;
import com.weather.local.forecast.channel.helper.DateFormats;
import com.weather.local.forecast.channel.helper.NotificationPermissionChecker;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.LocationNetwork;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.Settings;
import com.weather.local.forecast.channel.models.WindSpeed;
import com.weather.local.forecast.channel.network.LocationFinder;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.news.WeatherNewsUtils;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {

    /**
     * Holds the toggle choices in memory; none of it is persisted until the Done handler saves it
     * whole under KEY_SETTINGS and field by field under separate keys.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ToggleButton lockScreenToggle;
    private ToggleButton temperatureToggle;
    private NotificationPermissionChecker notificationChecker;
    private TextView windSpeedText;
    private View windSpeedLayout;
    private ToggleButton timeFormatToggle;

    /**
     * Starts the news screen service only when the news feature is enabled; exceptions are
     * printed, not rethrown.
     */
    private void ensureNewsStarted() {
        try {
            if (WeatherNewsUtils.isWeatherNewsEnabled(this)) {
                WeatherNewsUtils.startScreenService(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(this));
        try {
            // Requests location access only when it is not already granted; any exception here is
            // ignored so setup carries on.
            if (!RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        } catch (Exception e) {

        }
        // KEY_FIRST_APP_INSTALLED reads as true when absent, so news is enabled exactly once and
        // the flag is then stored as false. This runs before ensureNewsStarted, so the service
        // also starts on the first launch.
        if (preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getActivityContext(), true)) {
            WeatherNewsUtils.setWeatherNewsEnabled(getActivityContext(), true);
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getActivityContext());
        }
        ensureNewsStarted();
        // Returning here on a redirect leaves the views unwired and skips the location lookup,
        // since this activity is already finishing.
        if (redirectIfRemembered()) {
            return;
        }
        final TextView done = findViewById(R.id.tvDone);

        notificationChecker = new NotificationPermissionChecker(getActivityContext());

        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        ToggleButton notificationStatusBar = findViewById(R.id.tg_notifi_second_settings);

        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        final ToggleButton notification = findViewById(R.id.tgNotifi_settings);

        // Both calls must follow the findViewById for timeFormatToggle. They run before its
        // listener is set, so setChecked does not fire it, which is why setDefaultTimeFormat also
        // writes settings.isTimeFormat12 itself.
        setDefaultTimeFormat();
        setDefaultDateFormat();

        // The label shows the stored wind unit, or Kmh when nothing is stored; valueOf throws if
        // the stored text is not a WindSpeed constant name.
        windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.valueOf(SharedPreference.getString(getActivityContext(),
                "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is kept even when permission is missing; onActivityResult unchecks
                // the toggle if the permission screen returns without granting it.
                if (isChecked && !WeatherUtils.canShowLockScreen(SettingActivity.this)) {
                    WeatherUtils.requestLockScreenPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            }
        });

        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });

        notificationStatusBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // Clickability is set once here from the notification permission; nothing in this class
        // updates it later.
        if (notificationChecker.areNotificationsEnabled()) {
            notification.setClickable(true);
            notificationStatusBar.setClickable(true);
        } else {
            notification.setClickable(false);
            notificationStatusBar.setClickable(false);
        }

        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert done != null;
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MainActivity is started before the preferences below are written, and this
                // screen finishes at the end of the handler.
                Intent nextScreen = new Intent(getActivityContext(), MainActivity.class);
                startActivity(nextScreen);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());

                // Storing "true" here makes redirectIfRemembered skip this screen on later
                // launches.
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true",
                        getCurrentInstance());
                // SetToPreference
                preferenceHelper.saveObjectSPR(settings,
                        "KEY_SETTINGS", getActivityContext());

                // Some keys are stored as the strings "true"/"false" built by concatenation and
                // others as booleans, so readers must use the getter that matches each key.
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "",
                        getCurrentInstance());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "",
                        getCurrentInstance());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN",
                        settings.isLockScreen, getActivityContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION",
                        settings.isDailyNotification + "", getActivityContext());

                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                // KEY_CURRENT_LOCATION is set to true on every Done, whatever the user chose here.
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                // SettingAlarm
                if (notificationChecker.areNotificationsEnabled()) {
                    // Runs only with notifications enabled, where the saved daily choice schedules
                    // or cancels the alarms. With notifications off, the toast below is shown
                    // instead, and the ongoing-service block repeats the same test.
                    if (settings.isDailyNotification) {
                        NotificationScheduler.scheduleDailyAlarms(getActivityContext());
                    } else {
                        NotificationScheduler.cancelAlarms(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationChecker.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        NotificationScheduler.startNotificationService(getActivityContext());
                    } else {
                        NotificationScheduler.stopNotificationService(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                ObserverRegistry.WindSpeedUnitObservers.clear();
                ObserverRegistry.TemperatureUnitObservers.clear();
                ObserverRegistry.DateTimeFormatObservers.clearAll();
                SettingActivity.this.finish();
            }
        });
        // Runs the location lookup once, with this activity as the callback, so onWeatherResult
        // can preset units. A return to this screen keeps the units the user chose.
        new LocationFinder(this).findLocation(this);
    }

    /**
     * In an English locale, a 12-hour system format renders the time with a space before the
     * marker, e.g. "3:05 PM", while 24-hour gives "15:05" with no space. Only the first case
     * changes anything, so a 24-hour system leaves the Settings default.
     */
    public void setDefaultTimeFormat() {
        try {
            String systemTime = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            if (systemTime.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + systemTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Preselects the stored unit by its index in WindSpeed.values(), which assumes getList returns
     * names in the same order. Kmh is the fallback when nothing is stored, as for the label.
     */
    private void showWindSpeedDialog() {
        int selectedIndex = 0;
        List<String> listWindSpeed = WindSpeed.getList(getActivityContext());

        String strCurrent = SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // There is no break, so the last matching constant wins; if the stored text matches none,
        // the first item stays selected.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (strCurrent.equals(WindSpeed.values()[i].toString())) {
                selectedIndex = i;
            }
        }
        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(listWindSpeed).itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, position, text) ->
                        onWindSpeedSelected(dialog, itemView, position, text))
                .negativeText(R.string.button_cancel)
                .build().show();

    }

    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Dialog positions map to Mph, Kmh, Ms, Knot and Fts in that order, and each saves the
        // unit at once and updates the label. Any other position changes nothing, and returning
        // true accepts the selection in the single-choice list.
        if (which == 0) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.Fts));
        }
        return true;
    }

    public void setDefaultDateFormat() {
        try {
            // Uses the device's stored date_format setting when present, or else the locale's
            // medium date format, then formats today's date with it.
            String systemDateformat = android.provider.Settings.System.getString(getContentResolver(), "date_format");
            java.text.DateFormat systemDF;
            if (TextUtils.isEmpty(systemDateformat)) {
                systemDF = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                systemDF = new SimpleDateFormat(systemDateformat);
            }
            // The date order and its characters are only logged; the match below does not use
            // them.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }
            String currentTime = systemDF.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Finds the first pattern in DateFormats.PATTERNS that renders today exactly as the
            // system format does and stores it as DATE_FORMAT; if none matches, nothing is stored.
            // The test uses only today's date, so two patterns that differ only in zero padding
            // both match when day and month have two digits, and the earlier one wins.
            for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
                String dateFormat = DateFormats.PATTERNS[i];
                String s = UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat).trim();
                if (s.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", dateFormat);
                    DebugLog.loge("Date pattern: " + dateFormat);
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public boolean redirectIfRemembered() {
        // parseBoolean is true only for "true", ignoring case, so a missing value or any other
        // text means setup is shown.
        boolean isRemember = Boolean.parseBoolean(preferenceHelper.getStringKey(
                "KEY_REMEMBER", this));
        if (isRemember) {

            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TOP reuses a MainActivity already in the task by closing the
            // activities above it.
            mainIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A location passed in by a widget launch is forwarded, and KEY_HAS_WIDGET is added as
            // true.
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                mainIntent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                mainIntent.putExtra("KEY_HAS_WIDGET", true);
            }
            // The no-animation flag together with overridePendingTransition(0, 0) makes the
            // hand-off to MainActivity appear instant.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainIntent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // prepareFirstLaunch runs only when setup is going to be shown.
            WeatherUtils.prepareFirstLaunch(getActivityContext());
        }
        return isRemember;
    }

    @Override
    public void onWeatherResult(RequestType request, String json, String tag) {
        super.onWeatherResult(request, json, tag);
        // Only the IP-based location reply is handled; the contains check skips parsing replies
        // that carry no country_code.
        if (request.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (json.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject element = gson.fromJson(json, JsonObject.class);
                    String countryCode = ((LocationNetwork) gson.fromJson(element,
                            new TypeToken<LocationNetwork>() {
                            }.getType())).country_code;
                    // A country in the Fahrenheit list turns the temperature toggle on, and its
                    // listener then sets settings.isTemperatureF. A match never turns it off, and
                    // the value is saved only on Done.
                    for (int i = 0; i < CountryUnits.FAHRENHEIT_COUNTRIES.length; i++) {
                        String fahrenheitCountry = CountryUnits.FAHRENHEIT_COUNTRIES[i];
                        if (fahrenheitCountry.equals(countryCode)) {
                            settings.isTemperatureF = true;
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }
                    // A country in the mph list stores Mph wind speed and inch precipitation to
                    // SharedPreference right away, unlike the temperature choice, and updates the
                    // wind label.
                    for (int i = 0; i < CountryUnits.MPH_COUNTRIES.length; i++) {
                        String mphCountry = CountryUnits.MPH_COUNTRIES[i];
                        if (mphCountry.equals(countryCode)) {
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                            SharedPreference.setString(getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                            windSpeedText.setText(WeatherUtils.formatUnit(getActivityContext(), WindSpeed.Mph));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are logged and leave the defaults in place.
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // On return from request 1102, if lock-screen display is still not allowed, the toggle is
        // unchecked, and its listener then stores false in settings.isLockScreen.
        if (requestCode == 1102) {
            if (!WeatherUtils.canShowLockScreen(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }


}
