/*
 * Turns a list of DataDay entries into item_daily rows for a RecyclerView. Each bind writes the
 * short weekday name in the adapter's time zone and the weather icon. It also shows the
 * precipitation chance with a rain or snow icon, then wires a tap on the row container to the
 * ItemClickListener with the row position. DailyViewHolder looks up the row views once, so
 * recycled rows skip repeated lookups.
 */
package com.weather.local.forecast.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it live, so the caller
     * must notify the adapter after changing it.
     */
    private ArrayList<DataDay> days;
    private Context context;
    private String timeZone;
    private ItemClickListener itemClickListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, int position) {
        final int pos = position;
        DataDay day = this.days.get(pos);
        // The 1000L factor turns the seconds value into milliseconds in long arithmetic before
        // formatting; the "EEE" pattern asks for the abbreviated weekday name.
        holder.dayOfWeekText.setText(WeatherUtils.formatTime(day.getTime() * 1000L, this.timeZone, "EEE"));
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));
        try {
            // A null probability counts as "0". The fraction is scaled and rounded, so "0.567"
            // gives 56.7 and then "57%". Text that does not parse throws and hides the whole
            // chance layout instead.
            holder.rainChanceText.setText(new StringBuilder().append("").append(Math.round(Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100.0f)).append("%").toString());
            // Null, or any type other than snow compared case-insensitively, falls back to the
            // rain icon.
            if (day.getPrecipType() == null || !day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            }
            // Visibility is set back on each bind because a recycled holder may still be hidden
            // from an earlier row whose value failed to parse.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }
        // The tap reports the position captured at bind time; a null listener makes the tap do
        // nothing.
        holder.dayContainer.setOnClickListener(view -> {
            if (DailyForecastAdapter.this.itemClickListener != null) {
                DailyForecastAdapter.this.itemClickListener.onItemClick(view, pos, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekText;
        public ImageView summaryIcon;
        public RelativeLayout dayContainer;
        public TextView rainChanceText;
        public ImageView rainIcon;
        public LinearLayout rainChanceLayout;

        public DailyViewHolder(View itemView) {
            super(itemView);
            this.dayOfWeekText = itemView.findViewById(R.id.tv_day_of_week);
            this.summaryIcon = itemView.findViewById(R.id.iv_summary);
            this.dayContainer = itemView.findViewById(R.id.rl_day_of_week);
            this.rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            this.rainIcon = itemView.findViewById(R.id.ivIconRainChance);
            this.rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }
}
