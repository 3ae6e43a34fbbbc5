/*
 * Dialog for choosing the temperature unit, 12- or 24-hour time, date format, and wind speed,
 * pressure and precipitation units. loadPreferences copies stored values into working fields and
 * shows them on the toggles and labels. The toggles and the MaterialDialog pickers change only
 * those fields and labels. Nothing is stored until Done, when savePreferences writes every field
 * back, refreshes widgets, notifies the matching ObserverRegistry group and closes. onResume
 * reloads from storage, which replaces any picks not yet saved.
 */
package com.weather.local.forecast.channel.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.DateFormats;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.Pressure;
import com.weather.local.forecast.channel.models.WindSpeed;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Picker labels are built on first open and reused; each list's order must match the position
     * mapping in its on...Selected handler.
     */
    private List<String> windSpeedOptions;
    private List<String> pressureOptions;
    private List<String> precipitationOptions;
    private View rootView;
    private Context context;
    private TextView tvPrecipitation;
    private TextView tvDateFormat;
    private TextView tvPressureFormat;
    private TextView tvPrecipitationFormat;
    private TextView tvWindSpeedFormat;
    private View llDateFormat;
    private View llWindSpeedFormat;
    private View llPressureFormat;
    private View llPrecipitationFormat;
    private View btnDone;
    private ToggleButton tgTemperature;
    private ToggleButton tgTimeFormat;
    /**
     * Working copies of the settings, kept separate from storage until savePreferences writes
     * them.
     */
    boolean isFahrenheit = false;
    boolean is12HourFormat = false;
    /**
     * Empty or "SYSTEM_DATE_FORMAT" both mean the system date format; any other value is a pattern
     * taken from DateFormats.formats.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    public static UnitSettingsDialogFragment newInstance() {
        // Arguments are an empty Bundle; the dialog reads all of its state from preferences
        // instead.
        Bundle args = new Bundle();
        UnitSettingsDialogFragment fragment = new UnitSettingsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is cached for string and preference lookups in bindViews, loadPreferences
        // and the pickers.
        this.context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // bindViews must run first, because loadPreferences writes into the toggles and text views
        // that bindViews looks up.
        bindViews();
        loadPreferences();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return this.rootView;
    }

    private void bindViews() {
        this.tgTemperature = this.rootView.findViewById(R.id.tg_temperature);
        this.tgTimeFormat = this.rootView.findViewById(R.id.tg_time_format);
        this.tvDateFormat = this.rootView.findViewById(R.id.tv_date_format);
        this.tvPressureFormat = this.rootView.findViewById(R.id.tv_pressure_format);
        this.tvPrecipitationFormat = this.rootView.findViewById(R.id.tv_precipitation_format);
        this.tvPrecipitation = this.rootView.findViewById(R.id.tv_precipitation);
        this.tvWindSpeedFormat = this.rootView.findViewById(R.id.tv_distance_format);
        this.llWindSpeedFormat = this.rootView.findViewById(R.id.rl_distance_format);
        this.llPressureFormat = this.rootView.findViewById(R.id.rl_pressure_format);
        this.llPrecipitationFormat = this.rootView.findViewById(R.id.rl_precipitation_format);
        this.llDateFormat = this.rootView.findViewById(R.id.rl_date_format);
        this.btnDone = this.rootView.findViewById(R.id.btn_done);
        this.llDateFormat.setOnClickListener(this);
        this.llWindSpeedFormat.setOnClickListener(this);
        this.llPressureFormat.setOnClickListener(this);
        this.llPrecipitationFormat.setOnClickListener(this);
        this.btnDone.setOnClickListener(this);
        // The toggle listeners only update the working flags; the values are stored only when Done
        // is pressed.
        this.tgTemperature.setOnCheckedChangeListener((buttonView, isChecked) -> UnitSettingsDialogFragment.this.onFahrenheitToggled(buttonView, isChecked));
        this.tgTimeFormat.setOnCheckedChangeListener((buttonView, isChecked) -> UnitSettingsDialogFragment.this.onTimeFormatToggled(buttonView, isChecked));
        // Colons are removed from the shared precipitation caption for use as a row title, so
        // "Precipitation:" shows as "Precipitation".
        this.tvPrecipitation.setText(this.context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
        // The banner is shown only when ads are enabled and a main banner has already been created
        // elsewhere.
        if (FeatureFlags.adsEnabled && ObserverRegistry.mainBannerView != null) {
            AdUtils.showBannerAd(this.rootView.findViewById(R.id.ll_banner_dialog), ObserverRegistry.mainBannerView);
        }
    }

    private void onFahrenheitToggled(CompoundButton buttonView, boolean isChecked) {
        this.isFahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton buttonView, boolean isChecked) {
        this.is12HourFormat = isChecked;
    }

    private void loadPreferences() {
        // Both flags are stored as strings, and Boolean.parseBoolean gives false for null or
        // anything other than "true" in any case, so a missing key means 24-hour time and Celsius.
        this.is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context));
        this.isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.context));
        this.dateFormat = SharedPreference.getString(this.context, "DATE_FORMAT", "");
        // Defaults are km/h, mbar and mm; the stored strings must be enum constant names, because
        // valueOf below throws IllegalArgumentException for any other value.
        this.windSpeedUnit = SharedPreference.getString(this.context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        this.pressureUnit = SharedPreference.getString(this.context, "PRESSURE_UNIT", Pressure.mbar.toString());
        this.precipitationUnit = SharedPreference.getString(this.context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        // setChecked fires the change listeners, which only copy the same values back into the
        // flags.
        this.tgTimeFormat.setChecked(this.is12HourFormat);
        this.tgTemperature.setChecked(this.isFahrenheit);
        // A chosen pattern is shown as today's date in that pattern, not as the pattern text
        // itself.
        this.tvDateFormat.setText((this.dateFormat.isEmpty() || this.dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ? this.context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), this.dateFormat));
        this.tvWindSpeedFormat.setText(WeatherUtils.formatUnit(this.context, WindSpeed.valueOf(this.windSpeedUnit)));
        this.tvPressureFormat.setText(WeatherUtils.formatUnit(this.context, Pressure.valueOf(this.pressureUnit)));
        this.tvPrecipitationFormat.setText(WeatherUtils.formatUnit(this.context, Precipitation.valueOf(this.precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copying the current attributes keeps the other window settings, giving a full-width,
        // content-high, centred dialog.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);
        // This runs after onCreateView as well, so on first display the preferences are loaded
        // twice, and on a later resume unsaved choices go back to stored values.
        loadPreferences();
    }

    private void savePreferences() {
        // Each setting is written before its observers are notified, so listeners that re-read
        // preferences see the new value; widgets are refreshed after both the temperature change
        // and the time-format change.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(this.isFahrenheit), getActivity());
        WeatherUtils.updateWidgets(getContext());
        ObserverRegistry.TemperatureUnitObservers.notifyObservers();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(this.is12HourFormat), getActivity());
        WeatherUtils.updateWidgets(getContext());
        ObserverRegistry.DateTimeFormatObservers.notifyObservers();
        // The ongoing notification is restarted only if it is enabled, so it picks up the new
        // units and formats.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity())) {
            NotificationScheduler.startNotificationService(getActivity());
        }
        // The value may be "SYSTEM_DATE_FORMAT" or, if the date picker was never used, the empty
        // string read at load time; both mean the system format.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", this.dateFormat);
        ObserverRegistry.DateTimeFormatObservers.notifyDateFormatChanged();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", this.windSpeedUnit);
        ObserverRegistry.WindSpeedUnitObservers.notifyObservers();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", this.pressureUnit);
        ObserverRegistry.PressureUnitObservers.notifyObservers();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", this.precipitationUnit);
        ObserverRegistry.PrecipitationUnitObservers.notifyObservers();
        // The dialog closes by sending a back press to the hosting activity.
        getActivity().onBackPressed();
    }

    private String formatCurrentDate() {
        java.text.DateFormat format;
        // Reads the device's date_format system setting; if it is empty or missing, the locale's
        // medium date format is used, otherwise the setting is used directly as a SimpleDateFormat
        // pattern.
        String dateFormat = Settings.System.getString(getContext().getContentResolver(), "date_format");
        if (TextUtils.isEmpty(dateFormat)) {
            format = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        } else {
            format = new SimpleDateFormat(dateFormat);
        }
        // The current time is passed as a Long, which java.text.DateFormat.format(Object) accepts
        // as epoch milliseconds.
        return format.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> list = new ArrayList<>();
        // Position 0 is always the system entry, so list position p above 0 maps to
        // DateFormats.formats[p - 1]; for example, formats[2] appears at position 3.
        list.add(formatCurrentDate() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormats.formats.length; i++) {
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.formats[i]) + " (" + DateFormats.formats[i] + ")");
        }
        // The index stays 0 (the system entry) when dateFormat is empty, "SYSTEM_DATE_FORMAT" or
        // not in the list; a match gets i + 1 to allow for that first entry.
        int selectedIndex = 0;
        for (int i = 0; i < DateFormats.formats.length; i++) {
            if (this.dateFormat.equals(DateFormats.formats[i])) {
                selectedIndex = i + 1;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_date_format).items(list).itemsCallbackSingleChoice(selectedIndex, (dialog, view, which, text) -> UnitSettingsDialogFragment.this.onDateFormatSelected(dialog, view, which, text)).negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Only the field and label change here; the choice is stored later by savePreferences.
     * Returning true lets the picker accept the selection.
     */
    private boolean onDateFormatSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        if (position == 0) {
            this.dateFormat = "SYSTEM_DATE_FORMAT";
            this.tvDateFormat.setText(getContext().getString(R.string.lbl_system));
        } else {
            this.dateFormat = DateFormats.formats[position - 1];
            this.tvDateFormat.setText(UtilsLib.getDateTime(System.currentTimeMillis(), this.dateFormat));
        }
        return true;
    }

    private void showWindSpeedDialog() {
        if (this.windSpeedOptions == null) {
            this.windSpeedOptions = WindSpeed.getList(this.context);
        }
        // Preselection uses the enum ordinal, while onWindSpeedSelected maps positions explicitly,
        // so the two agree only if WindSpeed.values() and WindSpeed.getList both follow the order
        // Mph, Kmh, Ms, Knot, Fts; an unknown stored unit preselects position 0.
        int selectedIndex = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (this.windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                selectedIndex = i;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_wind_speed_unit).items(this.windSpeedOptions).itemsCallbackSingleChoice(selectedIndex, (dialog, view, which, text) -> UnitSettingsDialogFragment.this.onWindSpeedSelected(dialog, view, which, text)).negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Position 0 is Mph, 1 is Kmh, 2 is Ms, 3 is Knot and 4 is Fts; any other position leaves the
     * unit and label unchanged.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        if (position == 0) {
            this.windSpeedUnit = WindSpeed.Mph.toString();
            this.tvWindSpeedFormat.setText(WeatherUtils.formatUnit(this.context, WindSpeed.Mph));
        } else if (position == 1) {
            this.windSpeedUnit = WindSpeed.Kmh.toString();
            this.tvWindSpeedFormat.setText(WeatherUtils.formatUnit(this.context, WindSpeed.Kmh));
        } else if (position == 2) {
            this.windSpeedUnit = WindSpeed.Ms.toString();
            this.tvWindSpeedFormat.setText(WeatherUtils.formatUnit(this.context, WindSpeed.Ms));
        } else if (position == 3) {
            this.windSpeedUnit = WindSpeed.Knot.toString();
            this.tvWindSpeedFormat.setText(WeatherUtils.formatUnit(this.context, WindSpeed.Knot));
        } else if (position == 4) {
            this.windSpeedUnit = WindSpeed.Fts.toString();
            this.tvWindSpeedFormat.setText(WeatherUtils.formatUnit(this.context, WindSpeed.Fts));
        }
        return true;
    }

    private void showPressureDialog() {
        if (this.pressureOptions == null) {
            this.pressureOptions = Pressure.getList(this.context);
        }
        // As with wind speed, the ordinal used for preselection must match the handler's order:
        // mmHg, inHg, hPa, mbar.
        int selectedIndex = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (this.pressureUnit.equals(Pressure.values()[i].toString())) {
                selectedIndex = i;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_pressure_unit).items(this.pressureOptions).itemsCallbackSingleChoice(selectedIndex, (dialog, view, which, text) -> UnitSettingsDialogFragment.this.onPressureSelected(dialog, view, which, text)).negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Position 0 is mmHg, 1 is inHg, 2 is hPa and 3 is mbar; any other position changes nothing.
     */
    private boolean onPressureSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        if (position == 0) {
            this.pressureUnit = Pressure.mmHg.toString();
            this.tvPressureFormat.setText(WeatherUtils.formatUnit(this.context, Pressure.mmHg));
        } else if (position == 1) {
            this.pressureUnit = Pressure.inHg.toString();
            this.tvPressureFormat.setText(WeatherUtils.formatUnit(this.context, Pressure.inHg));
        } else if (position == 2) {
            this.pressureUnit = Pressure.hPa.toString();
            this.tvPressureFormat.setText(WeatherUtils.formatUnit(this.context, Pressure.hPa));
        } else if (position == 3) {
            this.pressureUnit = Pressure.mbar.toString();
            this.tvPressureFormat.setText(WeatherUtils.formatUnit(this.context, Pressure.mbar));
        }
        return true;
    }

    private void showPrecipitationDialog() {
        if (this.precipitationOptions == null) {
            this.precipitationOptions = Precipitation.getList(this.context);
        }
        // Preselection by ordinal assumes Precipitation.values() lists mm before in, matching
        // onPrecipitationSelected.
        int selectedIndex = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (this.precipitationUnit.equals(Precipitation.values()[i].toString())) {
                selectedIndex = i;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_precipitation_unit).items(this.precipitationOptions).itemsCallbackSingleChoice(selectedIndex, (dialog, view, which, text) -> UnitSettingsDialogFragment.this.onPrecipitationSelected(dialog, view, which, text)).negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Only positions 0 (mm) and 1 (in) are handled; any other position keeps the current unit.
     */
    private boolean onPrecipitationSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        if (position == 0) {
            this.precipitationUnit = Precipitation.mm.toString();
            this.tvPrecipitationFormat.setText(WeatherUtils.formatUnit(this.context, Precipitation.mm));
        } else if (position == 1) {
            this.precipitationUnit = Precipitation.in.toString();
            this.tvPrecipitationFormat.setText(WeatherUtils.formatUnit(this.context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each settings row opens its picker, and Done saves everything and closes; clicks from
        // any other view are ignored.
        switch (view.getId()) {
            case R.id.btn_done:
                savePreferences();
                return;
            case R.id.rl_date_format:
                showDateFormatDialog();
                return;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                return;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                return;
            case R.id.rl_pressure_format:
                showPressureDialog();
                return;
            default:
                return;
        }
    }
}
