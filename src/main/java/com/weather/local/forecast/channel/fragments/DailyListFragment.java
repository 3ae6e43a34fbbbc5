/*
 * Shows a list of daily forecasts that are passed in through the fragment arguments. onCreateView
 * inflates the layout, adds one to ObserverRegistry.listScreenCount and calls bindViews. bindViews
 * installs the toolbar as the action bar, shows the banner, reads the day list, offset, time zone
 * and address from the arguments, and copies the days into the list the adapter displays. The
 * temperature-unit and wind-speed handlers build a new DetailsAdapter from the stored fields.
 * Arguments must be set before the view is created, because getArguments() is dereferenced without
 * a null check.
 */
package com.weather.local.forecast.channel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.adapter.DetailsAdapter;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import java.util.ArrayList;

public class DailyListFragment extends BaseWeatherFragment
{
    /**
     * The adapter receives this list object; syncItems refills it in place from days, which
     * bindViews replaces with the argument list.
     */
    private ArrayList<Object> items = new ArrayList();
    private ArrayList<DataDay> days = new ArrayList();
    private String addressName;
    private DetailsAdapter adapter;
    private LinearLayout bannerBottom;
    private View rootView;
    private String timeZone;
    private ListView listView;
    private TextView addressView;
    private Toolbar toolbar;
    /**
     * Read from KEY_OFFSET (0 when the key is absent) and handed to the adapter unchanged.
     */
    private int offset = 0;

    public DailyListFragment() {}

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Each view creation adds one to this shared counter of open list screens.
        ObserverRegistry.listScreenCount++;
        bindViews();
        return rootView;
    }

    private void syncItems()
    {
        // Clearing first keeps a rebind from duplicating entries; if the KEY_DAY argument was
        // missing, days is null and addAll throws a NullPointerException.
        items.clear();
        items.addAll(days);
    }

    private void bindViews()
    {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressView = rootView.findViewById(R.id.tv_address_name);
        listView = rootView.findViewById(R.id.lvDay);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadBanner();

        // Expected keys are KEY_DAY (a serializable list of DataDay), KEY_OFFSET, KEY_TIMEZONE and
        // KEY_ADDRESS_NAME.
        Bundle args = getArguments();
        days = (ArrayList)args.getSerializable("KEY_DAY");
        offset = args.getInt("KEY_OFFSET");
        timeZone = args.getString("KEY_TIMEZONE");
        addressName = args.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        syncItems();
        // The hourly slot is null and the days go in the second list with TYPE_DAILY; the unit and
        // clock flags are read once here, which is why the change handlers rebuild the adapter.
        adapter = new DetailsAdapter(getActivity(), null, items, timeZone, offset, ObserverRegistry.TYPE_DAILY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        // With no days the list is hidden and MainActivity switches to the search-location
        // background.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setHomeBackground(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public void loadBanner()
    {
        // The shared banner view from ObserverRegistry is placed into the bottom container.
        AdUtils.showBannerAd(bannerBottom, ObserverRegistry.mainBannerView);
    }

    @Override
    public void onTemperatureUnitChanged()
    {
        super.onTemperatureUnitChanged();
        // The adapter is rebuilt so the unit and 12-hour preferences are read again when the
        // temperature unit changes.
        adapter = new DetailsAdapter(getActivity(), null, items, timeZone, offset, ObserverRegistry.TYPE_DAILY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged()
    {
        super.onWindSpeedUnitChanged();
        // Rebuilt here as well, for the same reason as in onTemperatureUnitChanged().
        adapter = new DetailsAdapter(getActivity(), null, items, timeZone, offset, ObserverRegistry.TYPE_DAILY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
