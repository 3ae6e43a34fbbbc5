/*
 * Shows an hourly forecast list that is passed in through the fragment arguments, together with
 * the day list. onCreateView inflates the layout, adds one to ObserverRegistry.listScreenCount and
 * calls bindViews. bindViews sets up the toolbar and banner, copies the KEY_HOURLY entries into
 * hourlyItems and keeps the KEY_DAY list as is. It then builds a TYPE_HOURLY DetailsAdapter over
 * both lists and sets the moon phase of the first day on it. Temperature, wind-speed and
 * time-format changes each rebuild the adapter so the unit and clock preferences are read again.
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
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import java.util.ArrayList;

public class HourlyListFragment extends BaseWeatherFragment
{
    private  Toolbar toolbar;
    private TextView addressView;
    private TextView timeView;
    private ListView listView;
    private LinearLayout bannerBottom;
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Holds DataDay objects under the Object type; bindViews casts the first element back to
     * DataDay.
     */
    private ArrayList<Object> days = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();


    private DetailsAdapter adapter;
    private String timeZone;
    private String addressName;
    private int offset = 0;
    private View rootView;

    public HourlyListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        ObserverRegistry.listScreenCount++;
        bindViews();
        return rootView;
    }

    private void syncItems()
    {
        // A missing KEY_HOURLY argument leaves hourlyItems as it was (empty on first bind), and
        // the empty-state branch then hides the list.
        if (hourlyData == null) {
            return;
        }
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    private void bindViews()
    {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressView = rootView.findViewById(R.id.tv_address_name);
        timeView =  rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadBanner();

        Bundle args = getArguments();

        // Expected keys are KEY_HOURLY and KEY_DAY (serializable lists), KEY_TIMEZONE, KEY_OFFSET
        // and KEY_ADDRESS_NAME.
        hourlyData = (ArrayList)args.getSerializable("KEY_HOURLY");
        days = (ArrayList)args.getSerializable("KEY_DAY");
        syncItems();
        timeZone = args.getString("KEY_TIMEZONE");
        offset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        // Only the fixed title is shown here, without the date and time that
        // HourlyLocationFragment appends.
        timeView.setText(getContext().getString(R.string.title_hourly_weather));

        // Hourly items come first and the day list second; the order matches the daily screen,
        // whose first list is null.
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone, offset, ObserverRegistry.TYPE_HOURLY, isFahrenheit(), is12HourFormat());

        // Takes the moon phase from the first day, so an empty KEY_DAY list throws
        // IndexOutOfBoundsException and a missing one throws NullPointerException.
        adapter.setMoonPhase(((DataDay)days.get(0)).getMoonPhase());

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // With no hourly entries the list is hidden and MainActivity switches to the
        // search-location background.
        if (hourlyItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setHomeBackground(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void loadBanner()
    {
        // Puts the shared banner view into the bottom container.
        com.weather.local.forecast.channel.helper.AdUtils.showBannerAd(bannerBottom, ObserverRegistry.mainBannerView);
    }

    @Override
    public void onTemperatureUnitChanged()
    {
        super.onTemperatureUnitChanged();
        // The adapter is rebuilt so the unit and 12-hour preferences are read again when the
        // temperature unit changes.
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone, offset, ObserverRegistry.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged()
    {
        super.onWindSpeedUnitChanged();
        // Rebuilt for the same reason as in onTemperatureUnitChanged().
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone, offset, ObserverRegistry.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged()
    {
        super.onTimeFormatChanged();
        // A time-format change rebuilds the adapter the same way, re-reading the display preferences.
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone, offset, ObserverRegistry.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
