/*
 * Binds DataHour entries to item_hour_view cells showing the summary icon, the rounded
 * temperature, the hour label and the precipitation chance with its type icon. Units, clock style
 * and the time offset are all fixed when the adapter is built, and each bind reads them. The hour
 * list is held by reference, so the caller must notify the adapter after changing it. Binding sets
 * no tap handler.
 */
package com.weather.local.forecast.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.weather.listener.ActionHandler;
import com.weather.local.forecast.channel.weather.listener.HourClickListener;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {
    private HourClickListener clickListener;
    protected Context context;
    private ArrayList<DataHour> hours;
    private boolean isFahrenheit;
    private ActionHandler temperatureListener;
    /**
     * Given to DateUtils.formatWithOffset with each timestamp, in place of the time-zone name used
     * by the daily adapter.
     */
    private int timeOffset = 0;
    private boolean use12Hour;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit, boolean use12Hour, ActionHandler temperatureListener, HourClickListener clickListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.temperatureListener = temperatureListener;
        this.clickListener = clickListener;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HourViewHolder(inflater.inflate(R.layout.item_hour_view, parent, false));
    }

    @Override
    public void onBindViewHolder(HourViewHolder hourViewHolder, int position) {
        DataHour hour = this.hours.get(position);
        // Uses the summary-and-icon overload of getWeatherIcon, as the day adapter does.
        hourViewHolder.summaryIcon.setImageResource(WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon()));
        // When isFahrenheit is set, the stored value is shown as is. Otherwise it goes through
        // fahrenheitToCelsius. Both are rounded, so 21.5 shows 22.
        if (this.isFahrenheit) {
            hourViewHolder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            hourViewHolder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        if (!this.use12Hour) {
            // The timestamp is scaled by 1000L into milliseconds. "HH:mm" gives 24-hour labels,
            // while "hh:mm a" gives 12-hour labels with an am/pm marker.
            hourViewHolder.hourText.setText(DateUtils.formatWithOffset(hour.getTime() * 1000L, this.timeOffset, "HH:mm"));
        } else {
            hourViewHolder.hourText.setText(DateUtils.formatWithOffset(hour.getTime() * 1000L, this.timeOffset, "hh:mm a"));
        }
        StringBuilder builder = new StringBuilder();
        try {
            // A null probability counts as "0". The int cast truncates, so "0.999" becomes 99.9
            // and shows "99%".
            builder.append((int) (Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100.0f));
        } catch (NumberFormatException e) {
            // Unparseable text shows "0%", so the cell still displays a value.
            builder.append("0");
        }
        builder.append("%");
        // The type icon is set whether or not the probability parsed.
        hourViewHolder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(hour.getPrecipType()));
        hourViewHolder.rainChanceText.setText(builder.toString());
    }

    @Override
    public int getItemCount() {
        return this.hours.size();
    }

    /**
     * Caches the cell views once per inflated cell, so each bind only sets content.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout hourContainer;
        public TextView hourText;
        public ImageView rainIcon;
        public TextView rainChanceText;
        public ImageView summaryIcon;
        public TextView temperatureText;

        public HourViewHolder(View itemView) {
            super(itemView);
            this.hourText = itemView.findViewById(R.id.tvHourItem);
            this.temperatureText = itemView.findViewById(R.id.tvTemperature);
            this.summaryIcon = itemView.findViewById(R.id.iv_hourly_summary);
            this.rainChanceText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            this.rainIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
            this.hourContainer = itemView.findViewById(R.id.ll_hour);
        }
    }
}
