/*
 * Binds a list of radar types into menu rows, each with a title and an icon, and highlights the
 * row whose type matches the selected type string. Tapping a row reports its type to a
 * DropMenuListener. The adapter itself does not change the selection; the listener pushes it back
 * through setSelectedType.
 */
package com.weather.local.forecast.channel.radar.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.models.radar.RadarType;
import com.weather.local.forecast.channel.radar.b.DropMenuListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {

    /**
     * The list is stored as given, not copied, so changes the caller makes to it show up on the
     * next rebind.
     */
    private List<RadarType> types;
    private DropMenuListener listener;
    private String selectedType;
    private Context context;

    public RadarTypeAdapter(Context context, List<RadarType> types, DropMenuListener listener, String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    /**
     * Every row is rebound, because the old and new highlighted rows are not tracked separately.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }


    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder holder, int position) {
        RadarType radarType = types.get(position);

        holder.titleView.setText(radarType.title);
        // The match ignores case, so a saved value differing only in letter case still highlights
        // its row; a null selection matches no row.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Each bind replaces the row's listener, so a recycled row always reports the type at its
        // current position.
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTypeSelected(radarType);
            }
        });

    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * All rows share one layout, so a single view type is reported.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup containerView;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_type_map_radar);
            iconView = itemView.findViewById(R.id.iv_type_map_radar);
            containerView = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
