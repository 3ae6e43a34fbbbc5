/*
 * Shows the radar types as a two-column menu, restores the saved selection and handles picks.
 * Construction loads the types and the saved type, storing a default if none is saved, before
 * building the adapter. A pick is saved, re-highlighted through the adapter and then forwarded to
 * the RadarTypeListener, but only while the network is connected.
 */
package com.weather.local.forecast.channel.radar.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.base.BaseLayout;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.radar.RadarTypeRepository;
import com.weather.local.forecast.channel.models.radar.RadarType;
import com.weather.local.forecast.channel.radar.RadarTypeListener;
import com.weather.local.forecast.channel.radar.a.RadarTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseLayout implements DropMenuListener {

    private RecyclerView recyclerView;
    private View rootView;
    private Context context;
    private RadarTypeAdapter adapter;
    private List<RadarType> types = new ArrayList<>();
    private String selectedType = "";
    private RadarTypeListener listener;

    /**
     * Listener and context are assigned before init, since init reads the context field to inflate
     * the layout and load the types.
     */
    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        init();
    }

    /**
     * loadTypes must run before setupViews, because the adapter is built from the types list and
     * selected type that loadTypes fills.
     */
    public void init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);
        loadTypes();
        setupViews();
    }

    private void loadTypes() {
        types.clear();
        types.addAll(RadarTypeRepository.getRadarTypes(context));

        // No saved radar type yet: fall back to the first one and store it
        selectedType = PreferenceHelper.getRadarType(context);
        if (selectedType.isEmpty()) {
            // Assumes the repository returned at least one type; with an empty list, get(0) throws
            // IndexOutOfBoundsException.
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupViews() {
        // The adapter gets this view as its DropMenuListener and shares the same types list.
        adapter = new RadarTypeAdapter(context, types, this, selectedType);
        recyclerView = rootView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTypeSelected(RadarType radarType) {
        // Without a connection the tap only shows a toast, and the stored type, highlight and
        // listener are left unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        selectedType = radarType.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);

        listener.onTypeSelected(radarType);
    }
}
