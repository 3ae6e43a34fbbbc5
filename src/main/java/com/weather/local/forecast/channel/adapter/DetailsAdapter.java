/*
 * Fills an AdapterView with one detailed forecast row per entry, taken from the hourly list or the
 * daily list depending on displayMode. The constructor stores units, time zone data and the list
 * references, and reads the captions once. getCount and getItem choose a list by testing
 * displayMode against TYPE_DAILY, while getView binds data only when displayMode equals
 * TYPE_HOURLY or TYPE_DAILY. Each row's child views are looked up once into a DetailViewHolder
 * kept as the view's tag. Tapping a row opens a single WeatherDetailDialogs, shared by all rows,
 * with that row's entry and the adapter's offset, zone and moon phase.
 */
package com.weather.local.forecast.channel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.fragments.WeatherDetailDialogs;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.Pressure;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

    /**
     * The offset goes to DateUtils.formatWithOffset and formatStyled for row times. The zone name
     * goes to WeatherUtils.formatDay for daily headers. Both are also passed to the detail dialog.
     */
    private int timeZoneOffset = 0;
    private String timeZone = "";

    /**
     * Captions are read in the constructor with every ':' replaced by ' ', because each one is
     * joined directly in front of its value. A caption ending in a colon therefore ends in a
     * space, and the value follows it.
     */
    private String cloudCoverLabel = "";
    private String precipitationLabel = "";
    private String windChillLabel = "";
    private String moonPhaseLabel = "";
    private String windSpeedLabel = "";
    private String humidityLabel = "";
    private String dewPointLabel = "";
    private String pressureLabel = "";
    private String uvIndexLabel = "";
    private String windDirectionLabel = "";
    /**
     * Numeric moon phase as text, passed to Double.parseDouble when an hourly row binds. It starts
     * as "0" so that parse succeeds before setMoonPhase is called; a non-numeric value makes
     * hourly binds throw NumberFormatException. Daily rows read each DataDay's own phase instead.
     */
    private String moonPhase = "0";
    private Context context;
    private ArrayList<Object> hourItems;
    private ArrayList<Object> dayItems;
    /**
     * Anything other than TYPE_DAILY makes getCount and getItem use hourItems, but getView fills a
     * row only for exactly TYPE_HOURLY or TYPE_DAILY.
     */
    private String displayMode;
    /**
     * When true, hourly times use "hh:mm a" (for example 02:30 PM); otherwise they use "HH:mm"
     * (14:30).
     */
    private boolean use12HourFormat;
    /**
     * Source temperatures are treated as Fahrenheit: when true they are rounded and shown
     * unchanged with "F"; when false they go through fahrenheitToCelsius first and show "C".
     */
    private boolean useFahrenheit;
    /**
     * Created on the first tap and reused for every later tap from any row.
     */
    private WeatherDetailDialogs detailFragment;

    /**
     * The lists are stored by reference, so getCount, getItem and getView always read their
     * current contents.
     */
    public DetailsAdapter(Context context, ArrayList<Object> hourItems,
                          ArrayList<Object> dayItems, String timeZone,
                          int timeZoneOffset, String displayMode, boolean useFahrenheit, boolean use12HourFormat) {
        this.context = context;
        this.hourItems = hourItems;
        this.dayItems = dayItems;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZone = timeZone;
        this.displayMode = displayMode;
        this.useFahrenheit = useFahrenheit;
        this.use12HourFormat = use12HourFormat;

        cloudCoverLabel = context.getString(R.string.lbl_cloud_cover).replace(":", " ");
        precipitationLabel = context.getString(R.string.details_weather_precipitation).replace(":", " ");
        windChillLabel = context.getString(R.string.details_weather_wind_chill).replace(":", " ");
        moonPhaseLabel = context.getString(R.string.lbl_moon_phases).replace(":", " ");
        windSpeedLabel = context.getString(R.string.details_weather_wind_speed).replace(":", " ");
        humidityLabel = context.getString(R.string.details_weather_humidity).replace(":", " ");
        dewPointLabel = context.getString(R.string.details_weather_dew_point).replace(":", " ");
        pressureLabel = context.getString(R.string.details_weather_pressure).replace(":", " ");
        uvIndexLabel = context.getString(R.string.uv_index_str).replace(":", " ");
        windDirectionLabel = context.getString(R.string.details_weather_wind_direct).replace(":", " ");
    }

    /**
     * Read by later hourly binds and by the dialog. Rows already on screen keep the old phase name
     * until they are bound again.
     */
    public void setMoonPhase(String phase) {
        moonPhase = phase;
    }

    @Override
    public int getCount() {
        // Any mode other than TYPE_DAILY counts the hourly list.
        if (displayMode.equals(ObserverRegistry.TYPE_DAILY))
            return dayItems.size();
        else
            return hourItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (displayMode.equals(ObserverRegistry.TYPE_DAILY))
            return dayItems.get(position);
        else
            return hourItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row's place in the list, not the data.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so getView always takes the branch that inflates and
        // binds a full detail row.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Starts as the recycled view and is replaced only when a new row is inflated. This is the
        // view returned to the list.
        View v = convertView;

        int viewType = getItemViewType(position);

        if (viewType == 1) {

            // Disable background
            DetailViewHolder holder = null;
            if (convertView == null)
                holder = new DetailViewHolder();
            else
                holder = (DetailViewHolder) convertView.getTag();
            holder.backgroundView.setBackgroundDrawable(null);

        } else {

            DetailViewHolder holder = null;

            // A null convertView means there is nothing to recycle. The layout is inflated and
            // every child lookup is cached in the holder, so later binds skip findViewById.
            if (convertView == null) {
                // get views
                holder = new DetailViewHolder();

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the list attaches the returned row itself; parent
                // is still passed so the layout params resolve against it.
                v = inflater.inflate(R.layout.item_list_details_wethear, parent, false);


                holder.timeText = (TextView) v.findViewById(R.id.tvTimeHour);
                holder.dateText = (TextView) v.findViewById(R.id.tvDateHourly);
                holder.humidityText = (TextView) v.findViewById(R.id.tvHumidity);
                holder.rainChanceText = (TextView) v.findViewById(R.id.tvRainChanceValueDetail);
                holder.rainChanceIcon = (ImageView) v.findViewById(R.id.ivIconRainChanceDetail);
                holder.precipitationText = (TextView) v.findViewById(R.id.tvPrecipitation);
                holder.windSpeedText = (TextView) v.findViewById(R.id.tvWidSpeed);
                holder.windChillText = (TextView) v.findViewById(R.id.tvWillChill);
                holder.dewPointText = (TextView) v.findViewById(R.id.tvDewPoint);
                holder.cloudCoverText = (TextView) v.findViewById(R.id.tvCloudCover);
                holder.ozoneText = (TextView) v.findViewById(R.id.tv_ozone);
                holder.pressureText = (TextView) v.findViewById(R.id.tvPressure);
                holder.weatherIcon = (ImageView) v.findViewById(R.id.ivWeather);
                holder.dayWeatherIcon = (ImageView) v.findViewById(R.id.ivWeatherDay);
                holder.temperatureText = (TextView) v.findViewById(R.id.tvTemperature);
                holder.minTemperatureText = (TextView) v.findViewById(R.id.tvMinTemperature);
                holder.maxTemperatureText = (TextView) v.findViewById(R.id.tvMaxTemperature);
                holder.windDirectionText = (TextView) v.findViewById(R.id.tvWindDrect);
                holder.dayText = (TextView) v.findViewById(R.id.tvDay);
                holder.summaryText = (TextView) v.findViewById(R.id.tv_summary_item);
                holder.typeTemperatureText = (TextView) v.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = (LinearLayout) v.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = (LinearLayout) v.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndexText = (TextView) v.findViewById(R.id.tv_uv_index);
                holder.moonPhaseText = (TextView) v.findViewById(R.id.tv_moon_phases);
                holder.backgroundImage = (ImageView) v.findViewById(R.id.img_background);
                holder.blurView = v.findViewById(R.id.img_blur);
                holder.detailItemLayout = v.findViewById(R.id.ll_detail_weather_item);
                holder.clickableView = v.findViewById(R.id.tv_detail_weather_item);

                // The holder travels with the view as its tag, and a recycled row gets it back in
                // the else branch.
                v.setTag(holder);
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            // These are reset on every bind because a recycled row keeps whatever visibility its
            // last bind left behind.
            holder.blurView.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);

            // Pattern "#0.###" keeps at least one integer digit and up to three decimals, dropping
            // trailing zeros: 2.0 prints "2" and 0.25 prints "0.25".
            DecimalFormat decimalFormat = new DecimalFormat("#0.###");

            // A new listener is set on each bind so it captures this row's position and replaces
            // the listener from the row's previous use.
            holder.clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailFragment == null)
                        detailFragment = new WeatherDetailDialogs();

                    DataHour dataHour = null;
                    DataDay dataDay = null;
                    // Only the entry for the current mode is fetched; the other one is passed to
                    // the dialog as null.
                    if (displayMode.equals(ObserverRegistry.TYPE_HOURLY))
                        dataHour = (DataHour) hourItems.get(position);
                    else if (displayMode.equals(ObserverRegistry.TYPE_DAILY))
                        dataDay = (DataDay) dayItems.get(position);

                    detailFragment.showForecastItemDialog(context, dataDay, dataHour,
                            timeZoneOffset, timeZone, moonPhase);
                }
            });

            // The direction caption goes in first, a mode branch appends the direction name, and
            // the text is trimmed and shown after both branches.
            StringBuilder windDirectionTxt = new StringBuilder();
            windDirectionTxt.append(windDirectionLabel);

            // Each mode branch fills these. If displayMode matches neither constant they stay
            // empty, and the final setText calls show empty or caption-only text.
            StringBuilder rainChanceTxt = new StringBuilder();
            StringBuilder moonPhaseTxt = new StringBuilder();

            int iconRes;
            final String unitMM = context.getString(R.string.unit_mm);
            final String unitIn = context.getString(R.string.unit_in);

            if (displayMode.equals(ObserverRegistry.TYPE_HOURLY)) {

                DataHour dataHour = (DataHour) hourItems.get(position);

                holder.dayText.setVisibility(View.GONE);

                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);

                // Set on every bind, as a recycled row may still show another row's icon.
                if (!WeatherUtils.isRainType(context, dataHour.getPrecipType()))
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                else holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);

                // A null probability parses as "0". Text that does not parse appends " 0", which
                // the final trim turns into "0%". The int cast truncates instead of rounding:
                // "0.5" gives 50, and "0.999" gives 99.
                float rainPercent = 0.0f;
                try {
                    rainPercent = Float.parseFloat(dataHour.getPrecipProbability() == null ?
                            "0" : dataHour.getPrecipProbability());
                    rainChanceTxt.append((int) (rainPercent * 100));
                } catch (NumberFormatException e) {
                    rainChanceTxt.append(" 0");
                }
                rainChanceTxt.append("%");

                // Only hourly binds set a line limit; daily binds leave whatever limit the
                // recycled view already has.
                holder.summaryText.setMaxLines(2);
                holder.summaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));

                // Math.round gives a whole-degree display: 71.5 shows as 72 and 71.4 as 71. Wind
                // chill shows the apparent temperature.
                if (useFahrenheit) {
                    holder.dewPointText.setText(dewPointLabel + String.valueOf(Math.round(dataHour.getDewPoint())));
                    holder.temperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                    holder.typeTemperatureText.setText("F");
                    holder.windChillText.setText(windChillLabel + String.valueOf(Math.round
                            (dataHour.getApparentTemperature())));
                } else {
                    holder.dewPointText.setText(dewPointLabel + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (dataHour.getDewPoint()))));
                    holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (dataHour.getTemperature()))));
                    holder.typeTemperatureText.setText("C");
                    holder.windChillText.setText(windChillLabel + String.valueOf(Math.round
                            (WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                }

                // The unit preference is read on every bind, with mm as the default. For mm the
                // intensity goes through toMillimeters; any other stored value shows the raw
                // intensity with the inch unit.
                String precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
                if (precipitationUnit.equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(precipitationLabel +
                            String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(dataHour.getPrecipIntensity()))
                                    + " " + unitMM));
                } else {
                    holder.precipitationText.setText(precipitationLabel +
                            decimalFormat.format(dataHour.getPrecipIntensity()) + " " + unitIn);
                }
                holder.windSpeedText.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(context, dataHour.getWindSpeed()));

                // mmHg is converted and rounded to a whole number. inHg is converted and shown
                // with two decimals by String.format in the default locale, so the decimal
                // separator follows the device locale. hPa and every unmatched value show the raw
                // pressure rounded; the unmatched case uses the mbar unit.
                String pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
                if (pressureUnit.equals(Pressure.mmHg.toString()))
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(WeatherUtils.toMmHg(
                            dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));

                else if (pressureUnit.equals(Pressure.inHg.toString()))
                    holder.pressureText.setText(pressureLabel + String.format("%.2f",
                            WeatherUtils.toInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg));
                else if (pressureUnit.equals(Pressure.hPa.toString()))
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(
                            dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
                else holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(
                            dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));

                // The cast truncates, so a UV index of 6.9 shows as 6.
                int uvIndexInt = (int) dataHour.getUvIndex();
                holder.uvIndexText.setText(uvIndexLabel + uvIndexInt + "");

                // Times are in seconds. Multiplying by 1000L gives milliseconds in long arithmetic
                // before formatting with the row's offset.
                if (!use12HourFormat) {
                    holder.timeText.setText(DateUtils.formatWithOffset(dataHour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
                } else {
                    holder.timeText.setText(DateUtils.formatWithOffset(dataHour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
                }
                String time = DateUtils.formatStyled(dataHour.getTime() * 1000L, timeZoneOffset, context);

                holder.dateText.setText(time);
                // Cloud cover and humidity are fractions scaled to percent and rounded: 0.456
                // gives 46%.
                holder.cloudCoverText.setText(cloudCoverLabel +
                        Math.round(dataHour.getCloudCover() * 100.0) + "%");
                holder.humidityText.setText(humidityLabel +
                        Math.round(dataHour.getHumidity() * 100.0) + "%");
                // Ozone is shown as stored, followed by the Dobson unit string.
                holder.ozoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));

                // The icon is chosen from both the summary and the icon code. Hourly rows show it
                // in weatherIcon and hide dayWeatherIcon; daily rows do the reverse.
                iconRes = WeatherUtils.getWeatherIcon(dataHour.getSummary(), dataHour.getIcon());
                windDirectionTxt.append(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
                // Hourly rows use the adapter-wide moonPhase set through setMoonPhase.
                moonPhaseTxt.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

                holder.weatherIcon.setImageResource(iconRes);
                holder.dayWeatherIcon.setVisibility(View.GONE);
            }

            if (displayMode.equals(ObserverRegistry.TYPE_DAILY)) {

                // Daily rows show the min/max layout and hide the single-temperature layout.
                DataDay dataDay = (DataDay) dayItems.get(position);

                holder.dayText.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                // This is the same rain/snow icon choice as the hourly rows, but driven by the
                // day's precipitation type.
                if (!WeatherUtils.isRainType(context, dataDay.getPrecipType()))
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                else holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);

                // Same parsing and fallback as the hourly branch: null becomes 0, unparsable text
                // becomes " 0", and the result is truncated.
                float rainPercent;
                try {
                    rainPercent = Float.parseFloat(dataDay.getPrecipProbability() == null ?
                            "0" : dataDay.getPrecipProbability());
                    rainChanceTxt.append((int) (rainPercent * 100));
                } catch (NumberFormatException e) {
                    rainChanceTxt.append(" 0");
                }
                rainChanceTxt.append("%");

                holder.summaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(), context));

                // Daily wind chill uses the day's maximum apparent temperature, converted the same
                // way as the other temperatures.
                if (useFahrenheit) {
                    holder.windChillText.setText(windChillLabel + String.valueOf(Math.round
                            (dataDay.getApparentTemperatureMax())));
                    holder.dewPointText.setText(dewPointLabel + String.valueOf(Math.round(dataDay.getDewPoint())));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                } else {
                    holder.windChillText.setText(windChillLabel + String.valueOf(Math.round
                            (WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                    holder.dewPointText.setText(dewPointLabel + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (dataDay.getDewPoint()))));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (dataDay.getTemperatureMax()))));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (dataDay.getTemperatureMin()))));
                }

                String precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
                if (precipitationUnit.equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(precipitationLabel +
                            String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(dataDay.getPrecipIntensity()))
                                    + " " + unitMM));
                } else {
                    holder.precipitationText.setText(precipitationLabel +
                            decimalFormat.format(dataDay.getPrecipIntensity()) + " " + unitIn);
                }
                holder.windSpeedText.setText(windSpeedLabel +
                        WeatherUtils.formatWindSpeed(context, dataDay.getWindSpeed()));

                String pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
                if (pressureUnit.equals(Pressure.mmHg.toString()))
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(WeatherUtils.toMmHg(
                            dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                else if (pressureUnit.equals(Pressure.inHg.toString()))
                    holder.pressureText.setText(pressureLabel + String.format("%.2f",
                            WeatherUtils.toInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg));
                else if (pressureUnit.equals(Pressure.hPa.toString()))
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(
                            dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
                else holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(
                            dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));

                int uvIndexInt = (int) dataDay.getUvIndex();
                holder.uvIndexText.setText(uvIndexLabel + uvIndexInt + "");

                holder.cloudCoverText.setText(cloudCoverLabel +
                        Math.round(dataDay.getCloudCover() * 100.0) + "%");

                // formatDay receives the raw seconds and the zone name, unlike formatStyled below,
                // which gets milliseconds and the numeric offset.
                final String dayHeader = WeatherUtils.formatDay((dataDay.getTime()), timeZone, context);

                // dayText was made visible above and is hidden again here. Daily rows end up with
                // the day header in dateText and the styled date in timeText, the reverse of
                // hourly rows.
                holder.dayText.setText("");
                holder.dayText.setVisibility(View.GONE);
                holder.dateText.setText(dayHeader);

                String time = DateUtils.formatStyled(dataDay.getTime() * 1000L, timeZoneOffset, context);

                holder.timeText.setText(time);
                holder.humidityText.setText(humidityLabel +
                        Math.round(dataDay.getHumidity() * 100.0) + "%");
                // Hourly binds never make temperatureText visible again, so a recycled row keeps
                // whatever visibility its last bind left.
                holder.temperatureText.setVisibility(View.GONE);
                holder.ozoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));

                iconRes = WeatherUtils.getWeatherIcon(dataDay.getSummary(), dataDay.getIcon());
                windDirectionTxt.append(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
                // Each day parses its own moon phase string rather than the adapter's moonPhase
                // field; a non-numeric value throws NumberFormatException here.
                moonPhaseTxt.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

                holder.dayWeatherIcon.setImageResource(iconRes);
                holder.weatherIcon.setVisibility(View.GONE);
            }

            // Trimming strips the leading space from the " 0" fallback and any spacing at the
            // edges of the caption joins.
            holder.windDirectionText.setText(windDirectionTxt.toString().trim());
            holder.rainChanceText.setText(rainChanceTxt.toString().trim());
            // The moon caption is added after trimming, so its trailing space stays between the
            // caption and the phase name.
            holder.moonPhaseText.setText(moonPhaseLabel + moonPhaseTxt.toString().trim());
        }
        return v;
    }

    /**
     * Holds one row's child views. It is stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    public class DetailViewHolder {

        View clickableView, blurView, detailItemLayout;
        ViewGroup backgroundView;
        TextView timeText, dateText, humidityText, rainChanceText,
                precipitationText, windSpeedText, windChillText, dewPointText,
                cloudCoverText, pressureText, temperatureText, typeTemperatureText,
                minTemperatureText, maxTemperatureText, windDirectionText, dayText,
                summaryText, uvIndexText, moonPhaseText, ozoneText;
        ImageView weatherIcon, dayWeatherIcon, rainChanceIcon, backgroundImage;
        LinearLayout temperatureLayout, minMaxTemperatureLayout;
    }
}
