/*
 * Binds one compact RecyclerView cell per DataHour, showing a weather icon, the rounded
 * precipitation chance with a rain or snow icon, and the local time. onCreateViewHolder and
 * onBindViewHolder only delegate to the public inflateHolder and bindHour. Each bind installs a
 * click listener that forwards to ActionHandler and a touch listener that reports the cell
 * position to HourClickListener. The list passed to the constructor is read by reference for both
 * the count and each bind.
 */
package com.weather.local.forecast.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.weather.listener.ActionHandler;
import com.weather.local.forecast.channel.weather.listener.HourClickListener;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourViewHolder> {
    private ArrayList<DataHour> hours;
    protected Context context;

    /**
     * The offset is added when the epoch times are formatted.
     */
    private int timeZoneOffset = 0;
    private boolean use12HourFormat;
    private boolean useFahrenheit;
    private ActionHandler clickListener;
    private HourClickListener touchListener;
    public int selectedPosition = 0;

    @NonNull
    @Override
    public HourViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull HourViewHolder holder, int position) {
        bindHour(holder, position);
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean useFahrenheit,
                         boolean use12HourFormat, ActionHandler clickListener, HourClickListener touchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public HourViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new HourViewHolder(itemView);
    }

    public void bindHour(HourViewHolder holder, final int position) {
        DataHour hour = hours.get(position);

        // A summary containing "humid" in any letter case replaces the icon from the code with the
        // humidity drawable.
        int iconRes = WeatherUtils.getWeatherIcon(hour.getIcon());

        if (hour.getSummary().toLowerCase().contains("humid")) {
            iconRes = R.drawable.humidity_min;
        }
        holder.iconView.setImageResource(iconRes);

        // A null probability makes Float.parseFloat throw NullPointerException and bad text throws
        // NumberFormatException; both are caught here, and the chance row is hidden. Math.round
        // rounds rather than truncates: "0.995" shows 100%, where DetailsAdapter's int cast shows
        // 99%.
        try {
            final String rainChance = Math.round(Float.parseFloat(hour.getPrecipProbability()) * 100) + "%";
            holder.rainChanceText.setText(rainChance);
            // Only a type equal to "snow", ignoring case, gets the snow icon. Null or any other
            // type gets the rain icon.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The width is set on every bind, so a recycled cell is resized whenever the format
        // setting differs: 50dp for "HH:mm", 70dp for the longer 12-hour text.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();
        String time;
        if (!use12HourFormat) {
            params.width = UtilsLib.convertDPtoPixel(context, 50);
            time = DateUtils.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "HH:mm");
        } else {
            params.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour text is lowercased and its dots removed, so a marker like "P.M." becomes
            // "pm".
            time = DateUtils.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").toLowerCase()
                    .replaceAll("\\.", "");
        }
        holder.timeText.setLayoutParams(params);

        holder.timeText.setText(time);
        // The listener passes false and no position to the ActionHandler.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onActionClick(v, false);
                }
            }
        });

        // onTouch runs for every motion event (down, move, up), reporting the position each time.
        // Returning false leaves the event unconsumed, so the click listener still fires.
        holder.itemLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onHourClick(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText, rainChanceText;
        public ImageView iconView, rainChanceIcon;
        public LinearLayout rainChanceLayout;
        private LinearLayout itemLayout;

        public HourViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvHourItem);
            iconView = view.findViewById(R.id.ivIconHourly);
            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            itemLayout = view.findViewById(R.id.ll_hour);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
