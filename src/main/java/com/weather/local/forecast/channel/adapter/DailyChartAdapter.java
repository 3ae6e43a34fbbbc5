/*
 * RecyclerView adapter for a daily temperature bar chart: each row inflates item_chart_daily,
 * shows one BarChartItem's min and max as text, and sizes a bar image by progress over
 * progressMax. onCreateViewHolder and onBindViewHolder only forward to the public
 * createChartViewHolder and bindChartItem, which do the work.
 */
package com.weather.local.forecast.channel.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.models.BarChartItem;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The caller's list is kept as is, not copied, so its size and contents decide what every
     * position binds.
     */
    private List<BarChartItem> items;

    public DailyChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChartViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a ChartViewHolder.
        bindChartItem((ChartViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Scales the bar against a full height of 165dp.
    private void setBarHeight(View v, BarChartItem item) {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            // All int arithmetic, with the multiplication done first so nothing is lost to an
            // early truncation: at 330px, max 100 and progress 40 this gives 132px. A zero
            // progressMax or non-LinearLayout params throws, is logged, and leaves the old height.
            params.height = UtilsLib.convertDPtoPixel(context, 165) * item.progress / item.progressMax;
            v.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    public ChartViewHolder createChartViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView, not the inflater, adds the row to parent.
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    public void bindChartItem(ChartViewHolder holder, int position) {
        StringBuilder min = new StringBuilder();
        StringBuilder max = new StringBuilder();
        min.append(" ");
        min.append(items.get(position).min);
        max.append(" ");
        max.append(items.get(position).max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            min.append("\u1D52");
            max.append("\u1D52");
        }
        holder.minTempText.setText(min.toString().trim());
        holder.maxTempText.setText(max.toString().trim());
        // Runs on every bind, so a recycled row is resized for its new item unless setBarHeight's
        // exception path keeps the old height.
        setBarHeight(holder.chartImage, items.get(position));
    }

    /**
     * Looks up the three views once per inflated row so that binding does no repeated
     * findViewById.
     */
    public class ChartViewHolder extends RecyclerView.ViewHolder {

        public TextView maxTempText, minTempText;
        public ImageView chartImage;

        public ChartViewHolder(View view) {
            super(view);
            maxTempText = view.findViewById(R.id.tv_temp_max);
            minTempText = view.findViewById(R.id.tv_temp_min);
            chartImage = view.findViewById(R.id.iv_chart_item_daily);
        }

    }

}
