/*
 * Builds and shows three centred, title-less dialogs of weather detail: current conditions, extra
 * details for the current hour, and one day or hour forecast entry. Each show method inflates its
 * layout once into a cached root view and fields, then on every call detaches that root from any
 * earlier dialog, fills its texts and icons, and sets it as the content of a new Dialog. Units
 * come from the string preferences WIND_SPEED_UNIT, PRESSURE_UNIT and PRECIPITATION_UNIT, and from
 * the two boolean string preferences read by usesFahrenheit and usesTwelveHourClock. The close
 * button is rebound on each call so it dismisses the dialog made by that call.
 */
package com.weather.local.forecast.channel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.Pressure;
import com.weather.local.forecast.channel.models.WindSpeed;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import java.text.DecimalFormat;

/**
 * Keeps no weather data between calls, only views. Each dialog kind has one shared view tree, so
 * showing the same kind again moves that tree into the new dialog and leaves an earlier dialog of
 * that kind, if still open, with no content.
 */
public class WeatherDetailDialogs {
    /**
     * Roots of the three cached layouts: itemView for showForecastItemDialog, detailView for
     * showWeatherDetailDialog, currentlyView for showCurrentlyDialog. Each is null until its
     * method first runs and is then reused for the life of this object.
     */
    private View itemView, detailView, currentlyView;
    /**
     * Mixed icons: weatherIcon, moonPhaseIcon and detailCloseButton belong to detailView, while
     * currentlyCloseButton and summaryIcon belong to currentlyView.
     */
    private ImageView weatherIcon,moonPhaseIcon, detailCloseButton, currentlyCloseButton,summaryIcon;
    /**
     * Text views of the current-conditions layout, found once inside currentlyView and rewritten
     * on every showCurrentlyDialog call.
     */
    private TextView summaryText, dateText, hourText, temperatureText, temperatureUnitText, minTemperatureText, maxTemperatureText,rainProbabilityText,windText;
    private View currentlyContainer;
    /**
     * Text views of the current-detail layout, found once inside detailView and rewritten on every
     * showWeatherDetailDialog call.
     */
    private TextView humidityText, chanceOfRainText, precipitationText, feelsLikeText, sunriseText, dewPointText, cloudCoverText, uvIndexText, pressureText, sunsetText, moonPhaseText;


    /**
     * Text views of the forecast-item layout. The day and hour branches write different subsets,
     * so a view only one branch writes keeps the text from whichever call last wrote it.
     */
    TextView itemSummaryText, itemTimeText, itemDateText, itemHumidityText, itemChanceOfRainText, itemPrecipitationText, itemWindSpeedText, itemWindChillText,
            itemDewPointText, itemCloudCoverText, itemPressureText, itemTemperatureText, itemMinTemperatureText, itemMaxTemperatureText, itemWindDirectionText,
            itemOzoneText, itemDayText, itemUvIndexText, itemSunriseText, itemSunsetText, itemMoonPhaseText;
    ImageView itemWeatherIcon;

    /**
     * Unit label shown next to itemTemperatureText. Only the hour branch sets it to "F" or "C".
     */
    TextView itemTemperatureUnitText;
    /**
     * Containers toggled per branch: itemTemperatureLayout is visible for hours, and
     * itemMinMaxLayout is visible for days.
     */
    LinearLayout itemTemperatureLayout, itemMinMaxLayout;
    /**
     * Close control of the forecast-item layout. Its click listener is replaced on every
     * showForecastItemDialog call.
     */
    View itemCloseButton;

    /**
     * Shows current conditions: date and hour, summary and icon, current temperature with today's
     * min and max, precipitation chance and wind. today is only read for the min and max, but a
     * null today throws there and the outer catch then suppresses the whole dialog.
     */
    public void showCurrentlyDialog(Context context, Currently currently, int timeZoneOffset, DataDay today) {
        // Inflated once with the Context of the first call. Later calls reuse these views even
        // when a different context is passed. With no parent given, the root's own layout
        // attributes are not applied, so the window parameters set below decide the size.
        if (currentlyView == null) {
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            dateText = currentlyView.findViewById(R.id.tvDate);
            hourText = currentlyView.findViewById(R.id.tvHour);
            temperatureText = currentlyView.findViewById(R.id.tvTemperature);
            temperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
            minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            windText = currentlyView.findViewById(R.id.tvWind);
            summaryText = currentlyView.findViewById(R.id.tvSummary);
            summaryIcon = currentlyView.findViewById(R.id.iv_summary);
            currentlyCloseButton = currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        // Any exception below, such as a null summary or a null getWindow, is printed and no
        // dialog appears. Views written before the failure keep their new text.
        try {
            // The cached root is still attached to the previous call's dialog. A View can have
            // only one parent, so setContentView would throw unless it is removed first.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }

            // The icon comes from the icon code. Any summary containing "Humid" (case-sensitive)
            // replaces it with the humidity drawable. getSummary must not be null here.
            int iconRes = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }
            summaryIcon.setImageResource(iconRes);

            // Populate views
            dateText.setText(DateUtils.formatWithOffset(currently.getTime() * 1000L, timeZoneOffset, "EEE.MM/dd/yyyy"));
            // getTime is in seconds and is multiplied by 1000L so the math is done in long. In
            // int, any value above 2,147,483 seconds would overflow. The offset is applied by
            // DateUtils.formatWithOffset.
            hourText.setText(DateUtils.formatWithOffset(currently.getTime() * 1000L, timeZoneOffset, "HH:mm"));
            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            // When usesFahrenheit is true, the model values are shown only rounded. Otherwise each
            // value goes through fahrenheitToCelsius first. The unit label is set to match, "F" or
            // "C".
            if (usesFahrenheit(context)) {
                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
                maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
                temperatureUnitText.setText("F");
            } else {
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                // Min and max are rounded after conversion, independently of the current
                // temperature.
                minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
                temperatureUnitText.setText("C");
            }

            // Builds "(type) NN%". Here the parenthesised type is always added, even when the type
            // is empty, unlike the detail dialog.
            StringBuilder rainProb = new StringBuilder();
            rainProb.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            // A null probability is treated as "0". An unparsable one is caught and gives " 0".
            // The float is scaled by 100 and cast, which truncates, e.g. "0.5" gives 50 and
            // "0.999" gives 99.
            try {
                rainProb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProb.append(" 0");
            }
            rainProb.append("%");
            // trim only drops outer spaces. Here the text starts with "(", so nothing leading is
            // removed, e.g. "(Rain) 50%".
            rainProbabilityText.setText(rainProb.toString().trim());
            StringBuilder result = new StringBuilder();
            // The preference is read again for each comparison. An absent value defaults to Kmh,
            // so the km/h branch is the default.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                result.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
                result.append(" ");
                result.append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                result.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
                result.append(" ");
                result.append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                result.append(String.valueOf(Math.round(WeatherUtils.toKnots(currently.getWindSpeed()))));
                result.append(" ");
                result.append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                result.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
                result.append(" ");
                result.append(context.getString(R.string.distance_fts));
            } else {
                // Reached when the stored unit matches none of Kmh, Ms, Knot or Fts. The raw speed
                // is rounded and labelled with distance_mi without conversion.
                result.append(String.valueOf(Math.round(currently.getWindSpeed())));
                result.append(" ");
                result.append(context.getString(R.string.distance_mi));
            }
            // windText shows the speed and the compass direction from the bearing.
            windText.setText(result + ", " + WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            // Create centered dialog
            Dialog dialog = new Dialog(context);
            // Must come before setContentView, because Android rejects window feature requests
            // once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();

            // Copies the current window attributes, then overrides width to full screen, height to
            // fit content and gravity to centre. These are applied after show(), so they update
            // the already visible window.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);


            // Handle close button click
            currentlyCloseButton.setOnClickListener(v -> {
                // The lambda captures this call's dialog. Because the listener is replaced on
                // every call, the button always dismisses the most recent dialog. A failing
                // dismiss is only logged.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            });
        } catch (Exception ex) {
            // Errors are printed to standard error here, whereas the other two dialogs log through
            // DebugLog.
            ex.printStackTrace();
        }
    }

    /**
     * Shows extra detail for the current moment: cloud cover, humidity, dew point, feels-like
     * temperature, precipitation, pressure, UV index and rain chance from currently. Sunrise,
     * sunset and moon phase come from the first entry of weatherEntity's daily data.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity weatherEntity, Currently currently, int timeOffset) {
        // Same lazy inflation as currentlyView. It is bound to the first call's context and reused
        // afterwards.
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            humidityText = detailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = detailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = detailView.findViewById(R.id.tvPrecipitation);
            feelsLikeText = detailView.findViewById(R.id.tvWillHome);
            sunriseText = detailView.findViewById(R.id.tvSunrise);
            dewPointText = detailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = detailView.findViewById(R.id.tvCloudCover);
            uvIndexText = detailView.findViewById(R.id.tv_uv_index);
            pressureText = detailView.findViewById(R.id.tvPressure);
            sunsetText = detailView.findViewById(R.id.tvSunset);
            moonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = detailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = detailView.findViewById(R.id.iv_moon_phases);
            detailCloseButton = detailView.findViewById(R.id.iv_close_dialog);
        }

        try {
            // Detaches the shared root from the previous dialog before setContentView. Without
            // this, a second call would throw, be logged, and show nothing.
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }


            // Determine the icon resource based on the summary
            int iconRes = WeatherUtils.getWeatherIcon(currently.getIcon());
            // The same "Humid" override as the current dialog. A null summary throws and is
            // logged.
            if (currently.getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }

            // Populate views
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
            weatherIcon.setImageResource(iconRes);
            // Fractions become rounded percentages, e.g. a humidity of 0.456 gives 45.6, which
            // rounds to 46 and shows "46%".
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");

            // feelsLikeText gets the apparent temperature and dewPointText the dew point, each
            // either rounded raw or converted with fahrenheitToCelsius, following usesFahrenheit.
            if (usesFahrenheit(context)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                feelsLikeText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                feelsLikeText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }

            // Prints at least one integer digit and up to six fraction digits with no trailing
            // zeros, e.g. 0 gives "0" and 0.1234567 gives "0.123457".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");

            // An absent preference defaults to mm, so only a stored value other than mm leads to
            // the inch branch. That branch formats the raw intensity without conversion.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // The default is mbar, which matches none of the first three tests and falls through
            // to the last branch. That branch, like hPa, shows the rounded raw pressure with a
            // different label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            // The cast truncates the UV index, e.g. 5.8 shows as 5, while the level text is
            // computed from the full value.
            int uvIndexValue = (int) currently.getUvIndex();
            String uvIndexDescription = WeatherUtils.getUvIndexLevel(context, currently.getUvIndex());
            uvIndexText.setText(uvIndexValue + " (" + uvIndexDescription + ")");

            StringBuilder rainProb = new StringBuilder();
            // The "(type)" prefix is added only when the type is not empty. Otherwise the text
            // starts with " NN%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                rainProb.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            }
            try {
                rainProb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProb.append(" 0");
            }
            rainProb.append("%");
            // trim matters when the prefix was skipped: " 50%" becomes "50%".
            chanceOfRainText.setText(rainProb.toString().trim());

            // Sunrise and sunset use 24-hour "HH:mm" unless the 12-hour preference is true, in
            // which case they use "hh:mm a" with an AM/PM marker.
            if (!usesTwelveHourClock(context)) {
                // Always reads element 0 of the daily list. An empty list throws
                // IndexOutOfBoundsException, which the outer catch logs, and no dialog is shown.
                sunriseText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            // The moon phase is stored as a string and parsed to double for both name and icon. A
            // null or non-numeric value throws and is logged.
            moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Create centered dialog
            Dialog dialog = new Dialog(context);
            // Same sequence as the current dialog: no title, set the cached content, show, then
            // resize to full width and centre.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);


            // Handle close button click
            detailCloseButton.setOnClickListener(v -> {
                // Rebinds the detail close button to this call's dialog, replacing the previous
                // listener.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            });
        } catch (Exception e) {
            // Any failure above is logged through DebugLog, and the dialog is never created if it
            // happens before show().
            DebugLog.loge(e);
        }
    }

    /**
     * Shows one forecast entry. dataDay wins when both are given, and dataHour is used only when
     * dataDay is null. Nothing here is wrapped in try, so exceptions reach the caller. If both
     * are null, only the default icon changes and every text keeps what the last call wrote.
     */
    public void showForecastItemDialog(Context context, DataDay dataDay, DataHour dataHour, int timeZoneOffset, String dateTimeZone, String moonPhase) {
        // Inflated once on first use. Both the day and hour branches write into this single tree,
        // so each branch sets the visibility of every container it relies on.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = itemView.findViewById(R.id.tv_summary_item);
            itemTimeText = itemView.findViewById(R.id.tvTimeHour);
            itemDateText = itemView.findViewById(R.id.tvDateHourly);
            itemHumidityText = itemView.findViewById(R.id.tvHumidity);
            itemChanceOfRainText = itemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = itemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeedText = itemView.findViewById(R.id.tvWidSpeed);
            itemWindChillText = itemView.findViewById(R.id.tvWillChill);
            itemDewPointText = itemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = itemView.findViewById(R.id.tvCloudCover);
            itemPressureText = itemView.findViewById(R.id.tvPressure);
            itemWeatherIcon = itemView.findViewById(R.id.ivWeather);
            itemTemperatureText = itemView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = itemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = itemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = itemView.findViewById(R.id.tvWindDrect);
            itemDayText = itemView.findViewById(R.id.tvDay);
            itemTemperatureUnitText = itemView.findViewById(R.id.tvTypeTemperature);
            itemTemperatureLayout = itemView.findViewById(R.id.llTemperature);
            itemMinMaxLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = itemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = itemView.findViewById(R.id.tv_uv_index);
            itemSunriseText = itemView.findViewById(R.id.tv_sunrise);
            itemSunsetText = itemView.findViewById(R.id.tv_sunset);
            itemMoonPhaseText = itemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
        }

        // Precipitation here keeps up to five fraction digits, one fewer than the detail dialog,
        // e.g. 0.1234567 gives "0.12346".
        DecimalFormat decimalFormat = new DecimalFormat("#0.#####");

        // This default stays only when neither dataDay nor dataHour is given.
        int iconRes = R.drawable.ic_cloudy_max;

        // Day mode shows the sunrise and sunset rows and the min/max layout, and hides the single
        // temperature. The rows are looked up by id on every call rather than cached.
        if (dataDay != null) {
            itemView.findViewById(R.id.ll_sunrise).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.ll_sunset).setVisibility(View.VISIBLE);
            itemDayText.setVisibility(View.VISIBLE);
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxLayout.setVisibility(View.VISIBLE);

            // For days, the wind-chill field shows the maximum apparent temperature, next to dew
            // point and the day's max and min temperatures, all converted to Celsius unless
            // usesFahrenheit is true.
            if (usesFahrenheit(context)) {
                itemWindChillText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                itemWindChillText.setText(String.valueOf((Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax())))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }

            // The same unit rule as the detail dialog: mm is the default, and any other stored
            // value shows the raw intensity labelled in inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format((dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_in));
            }

            // Pressure branches mirror the detail dialog. mbar, the default, falls through to the
            // final branch and is shown rounded and unconverted.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Wind speed follows the same five-way rule as the current dialog. An unrecognised
            // unit shows the raw speed labelled with distance_mi.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toKmh(dataDay.getWindSpeed()))) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toMs(dataDay.getWindSpeed()))) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toKnots(dataDay.getWindSpeed()))) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toFts(dataDay.getWindSpeed()))) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(String.valueOf(Math.round(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_mi));
            }
            // The integer part of the UV index is shown, with its level text computed from the
            // exact value.
            int uvIndexValue = (int) dataDay.getUvIndex();
            String uvIndexDescription = WeatherUtils.getUvIndexLevel(context, dataDay.getUvIndex());
            itemUvIndexText.setText(uvIndexValue + " (" + uvIndexDescription + ")");

            // Cloud cover and humidity in this dialog end with " %" including a space, e.g. 0.3
            // gives "30 %".
            itemCloudCoverText.setText(String.valueOf(Math.round((dataDay.getCloudCover() * 100.0))) + " %");

            // The date label uses the dateTimeZone string, while the time label below uses the
            // numeric timeZoneOffset.
            String date = WeatherUtils.formatDay(dataDay.getTime(), dateTimeZone, context);
            itemSummaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(), context));
            // The day label is cleared but stays visible in day mode.
            itemDayText.setText("");
            itemDateText.setText(date);
            // The time pattern comes from WeatherUtils.getTimeFormat rather than the 12-hour check
            // used for sunrise and sunset.
            itemTimeText.setText(DateUtils.formatWithOffset(dataDay.getTime() * 1000L, timeZoneOffset, WeatherUtils.getTimeFormat(context)));
            itemHumidityText.setText(String.valueOf(Math.round((dataDay.getHumidity() * 100.0))) + " %");

            // Hidden here because the hour branch may have made it visible on an earlier call.
            itemTemperatureText.setVisibility(View.GONE);

            // Sunrise and sunset are seconds converted to milliseconds in long arithmetic, then
            // formatted in 24- or 12-hour style.
            if (!usesTwelveHourClock(context)) {
                itemSunriseText.setText(DateUtils.formatWithOffset(dataDay.getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
                itemSunsetText.setText(DateUtils.formatWithOffset(dataDay.getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));

            } else {
                itemSunriseText.setText(DateUtils.formatWithOffset(dataDay.getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
                itemSunsetText.setText(DateUtils.formatWithOffset(dataDay.getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }

            // The wind bearing is turned into a direction label by WeatherUtils. A null or
            // unparsable moon phase on the next line throws, and nothing in this method catches
            // it.
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

            // As in the detail dialog, the "(type)" prefix is skipped for an empty type, and trim
            // then removes the leading space.
            StringBuilder rainProb = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, dataDay.getPrecipType())) {
                rainProb.append("(").append(WeatherUtils.getPrecipTypeName(context, dataDay.getPrecipType())).append(")");
            }
            try {
                rainProb.append(" ").append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProb.append(" 0");
            }
            rainProb.append("%");
            itemChanceOfRainText.setText(rainProb.toString().trim());
            // Ozone is printed as returned by the model, followed by the Dobson unit string.
            itemOzoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
            // This replaces the default icon for days, and a summary containing "Humid" swaps it
            // for the humidity drawable.
            iconRes = WeatherUtils.getWeatherIcon(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }
        } else if (dataHour != null) {
            itemView.findViewById(R.id.ll_sunrise).setVisibility(View.GONE);
            itemView.findViewById(R.id.ll_sunset).setVisibility(View.GONE);
            itemDayText.setVisibility(View.GONE);
            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            itemMinMaxLayout.setVisibility(View.GONE);

            // For hours, the wind-chill field shows the apparent temperature, and the unit label
            // is set to "F" or "C" to match the conversion.
            if (usesFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemWindChillText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                itemTemperatureUnitText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                itemWindChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                itemTemperatureUnitText.setText("C");
            }

            // The same pressure rule as days. These lines close the String.valueOf before
            // appending the unit, which gives the same text as the day branch.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Precipitation with the five-digit format. The inch branch shows the raw intensity
            // unconverted.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format((dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_in));
            }

            // The same wind-speed rule as the day branch, applied to the hourly speed.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toKmh(dataHour.getWindSpeed()))) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toMs(dataHour.getWindSpeed()))) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toKnots(dataHour.getWindSpeed()))) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.toFts(dataHour.getWindSpeed()))) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(String.valueOf(Math.round(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_mi));
            }

            // The UV index is truncated for display, e.g. 2.9 shows as "2".
            int uvIndexValue = (int) dataHour.getUvIndex();
            String uvIndexDescription = WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex());
            itemUvIndexText.setText(uvIndexValue + " (" + uvIndexDescription + ")");
            // The hour's time uses the 12-hour preference directly, unlike the day branch, which
            // uses getTimeFormat.
            if (!usesTwelveHourClock(context)) {
                itemTimeText.setText(DateUtils.formatWithOffset(dataHour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                itemTimeText.setText(DateUtils.formatWithOffset(dataHour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }

            itemSummaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));
            // The date text here comes from DateUtils.formatWithPreferencesAndOffset, not from
            // WeatherUtils.formatDay as for days.
            itemDateText.setText(DateUtils.formatWithPreferencesAndOffset(context, dataHour.getTime() * 1000L, timeZoneOffset));
            itemCloudCoverText.setText(String.valueOf(Math.round((dataHour.getCloudCover() * 100.0))) + " %");
            itemHumidityText.setText(String.valueOf(Math.round((dataHour.getHumidity() * 100.0))) + " %");
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            // The moon phase comes from the caller's moonPhase argument rather than from dataHour.
            // A null or non-numeric string throws to the caller.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

            StringBuilder rainProb = new StringBuilder();
            // Unlike the day branch, the parenthesised type is added without the emptiness check,
            // so the text always begins with "(".
            rainProb.append("(").append(WeatherUtils.getPrecipTypeName(context, dataHour.getPrecipType())).append(")");
            try {
                rainProb.append(" ").append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProb.append(" 0");
            }
            rainProb.append("%");
            itemChanceOfRainText.setText(rainProb.toString().trim());
            // The same ozone formatting as the day branch.
            itemOzoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));

            iconRes = WeatherUtils.getWeatherIcon(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }
        }

        // Set for both branches. When both data arguments are null, this shows the ic_cloudy_max
        // default.
        itemWeatherIcon.setImageResource(iconRes);

        // Detaches the shared tree from the previous item dialog. This must run before
        // setContentView, or adding a view that already has a parent throws.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }

        // Unlike the other two dialogs, this is not inside a try, so a null window or any failure
        // here reaches the caller.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();

        // Full width, content height, centred, applied after show() to the visible window.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);


        // Replaces the previous listener so the close control dismisses only this call's dialog.
        // Errors from dismiss are logged.
        itemCloseButton.setOnClickListener(v -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. A missing (null) or other
     * value gives false, so Celsius is the default.
     */
    public boolean usesFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Returns true only when the stored string is "true" in any case. Otherwise the 24-hour
     * "HH:mm" patterns are used.
     */
    public boolean usesTwelveHourClock(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
