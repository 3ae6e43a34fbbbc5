/*
 * Binds DataDay entries to item_day rows showing the day name, summary icon, rounded high and low
 * temperatures, and the precipitation chance with a type icon. Whether an ItemClickListener was
 * supplied decides both look and behavior. With one, the day name is underlined and tapping it
 * reports the row position through onItemClicked; without one, the name is plain and no tap
 * handler is set. The Fahrenheit flag is fixed at construction and has no setter in this class.
 */
package com.weather.local.forecast.channel.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.weather.listener.ActionHandler;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;

public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {
    private ArrayList<DataDay> days;
    protected Context context;
    private ItemClickListener itemClickListener;
    private ActionHandler temperatureListener;
    private String timeZone;
    private boolean isFahrenheit = false;

    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean isFahrenheit, ActionHandler temperatureListener, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.isFahrenheit = isFahrenheit;
        this.temperatureListener = temperatureListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new DayViewHolder(inflater.inflate(R.layout.item_day, parent, false));
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        DataDay day = this.days.get(position);
        // The raw getTime value is passed here without the millisecond scaling that the daily and
        // hourly adapters apply before formatting.
        String dayOfWeek = WeatherUtils.getDayName(day.getTime(), this.timeZone, this.context);
        if (this.itemClickListener != null) {
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24, so
            // older devices use the one-argument form; the underline marks the name as tappable.
            if (Build.VERSION.SDK_INT >= 24) {
                holder.dayText.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>"));
            }
        } else {
            holder.dayText.setText(dayOfWeek);
        }
        // Both the summary text and the icon code go to getWeatherIcon, unlike the icon-only call
        // in the daily adapter.
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon()));
        // Values are shown as stored when isFahrenheit is set. Otherwise they are passed through
        // fahrenheitToCelsius first. Both are rounded to whole degrees.
        long maxTempF = Math.round(day.getTemperatureMax());
        long minTempF = Math.round(day.getTemperatureMin());
        long maxTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
        // The rounded values above only feed the 0 to 9 checks. Each text is rebuilt by rounding
        // the raw value again, so a high of 71.6 shows 72 whichever branch runs.
        if (this.isFahrenheit) {
            if (maxTempF < 10 && maxTempF >= 0) {
                holder.minTempText.setText(new StringBuilder().append("").append(Math.round(day.getTemperatureMin())).toString());
            } else {
                holder.minTempText.setText(new StringBuilder().append("").append(Math.round(day.getTemperatureMin())).toString());
            }

            if (minTempF < 10 && minTempF >= 0) {
                holder.maxTempText.setText(new StringBuilder().append("").append(Math.round(day.getTemperatureMax())).toString());
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            // Celsius texts round the converted value, so the unit change happens before rounding
            // rather than after.
            if (maxTempC < 10 && maxTempC >= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
                holder.maxTempText.setText(sb.toString());
            } else {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("");
                sb2.append(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
                holder.maxTempText.setText(sb2.toString());
            }
            if (minTempC < 10 && minTempC >= 0) {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }
        // The precipitation icon is picked from the type alone and is set even when the
        // probability below fails to parse.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(day.getPrecipType()));
        StringBuilder builder = new StringBuilder();
        try {
            // A null probability counts as "0". The int cast drops the fraction rather than
            // rounding, so "0.567" becomes 56.7 and then "56%".
            builder.append((int) (Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100.0f));
        } catch (NumberFormatException e) {
            // Unparseable text shows "0%" instead of hiding the chance, unlike the daily adapter.
            builder.append("0");
        }
        builder.append("%");
        holder.rainChanceText.setText(builder.toString());
        // The handler is set only when a listener exists. The listener is fixed for the adapter's
        // life, so recycled rows never carry a handler from the other mode.
        if (this.itemClickListener != null) {
            holder.dayText.setOnClickListener(view -> DayForecastAdapter.this.onItemClicked(position, view));
        }
    }

    /**
     * Checks the listener again at tap time and passes false as the third argument, as the other
     * adapters here do.
     */
    private void onItemClicked(int position, View view) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(view, position, false);
        }
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public TextView rainChanceText;
        public ImageView rainIcon;
        public ImageView summaryIcon;
        public RelativeLayout dayContainer;

        public DayViewHolder(View itemView) {
            super(itemView);
            this.dayText = itemView.findViewById(R.id.tvDayItem);
            this.minTempText = itemView.findViewById(R.id.tvMinTemperature);
            this.maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            this.rainChanceText = itemView.findViewById(R.id.tv_rain_probability);
            this.rainIcon = itemView.findViewById(R.id.iv_rain_probability);
            this.summaryIcon = itemView.findViewById(R.id.ivIconDay);
            this.dayContainer = itemView.findViewById(R.id.rl_day);
        }
    }
}
