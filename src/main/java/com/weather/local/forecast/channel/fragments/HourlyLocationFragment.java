/*
 * Loads and shows hourly weather for one place and moment, given as an address, coordinates, time
 * zone and a time value. newInstance packs these into arguments; onCreate unpacks them and creates
 * a request manager only when "address_name" is present. onCreateView then binds the views and
 * calls loadWeather, which uses a cached entry keyed by place and time or else sends a network
 * request that answers through onWeatherResult. Both paths end in showWeather, which converts the
 * offset, writes the header once, refills hourlyItems and builds a fresh adapter. The flags
 * waitingForData and headerSet track whether a result has arrived and whether the styled header is
 * already written.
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
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.adapter.DetailsAdapter;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

import java.util.ArrayList;
import java.util.List;

public class HourlyLocationFragment extends BaseWeatherFragment{


    private String addressName;
    private double latitude;
    private double longitude;
    /**
     * Multiplied by 1000 before formatting, so it is handled as seconds.
     */
    private long time;
    private String timeZone;
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private   DataDay dataDay;
    private WeatherRequestManager weatherRequester;
    private DetailsAdapter adapter;
    /**
     * Starts at 0, so the header written in bindViews uses no offset until showWeather parses the
     * real one.
     */
    private int offsetMillis =0;
    private boolean loading = false;
    /**
     * Stays true until a cached or network result arrives, which keeps updateBanners from showing
     * the empty-state banner while loading.
     */
    private boolean waitingForData = true;
    private  Toolbar toolbar;
    private TextView addressView;
    private TextView hourlyTimeView;
    private ListView hourlyList;
    private LinearLayout bannerBottom,  bannerEmpty;

    private View progressBar;
    private View rootView;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    /**
     * Must be called before showWeather for a moon phase to reach the adapter; otherwise none is
     * set.
     */
    public void setDataDay(DataDay dataDay) { this.dataDay = dataDay; }
    private boolean headerSet = false;
    public HourlyLocationFragment() {
    }

    /**
     * onCreate treats the "address_name" key as the sign that these arguments are present.
     */
    public static HourlyLocationFragment newInstance(String addressName, String timeZone, double lat, double lon, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", lat);
        args.putDouble("longitude", lon);
        args.putLong("time", time);
        HourlyLocationFragment fragment = new HourlyLocationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        // Without arguments or that key, all fields keep their defaults, weatherRequester stays
        // null and onCreateView falls back to the superclass.
        if (null != data &&  data.containsKey("address_name")) {
            addressName = data.getString("address_name");
            timeZone = data.getString("timeZone");
            latitude = data.getDouble("latitude");
            longitude = data.getDouble("longitude");
            time = data.getLong("time");
            // The base class's requester is private, so this fragment keeps its own; it also
            // reports back to this fragment.
            weatherRequester = new WeatherRequestManager(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(addressName != null){
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);

            bindViews();
            loadWeather();

            return rootView;
        }

        // With the no-argument constructor the base Fragment returns null here, so no view is
        // shown.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void bindViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar =  rootView.findViewById(R.id.toolbar_hourly);
        addressView = rootView.findViewById(R.id.tv_address_name);
        hourlyTimeView = rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = rootView.findViewById(R.id.ll_banner_empty);

        // waitingForData is still true at this point, so only the bottom banner is filled.
        updateBanners();
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);

        // The first header uses the zero offset and the time format from WeatherUtils; showWeather
        // replaces it once.
        hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather) + " " +
                DateUtils.formatWithOffset(time * 1000, offsetMillis, WeatherUtils.getTimeFormat(getContext())));


        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadWeather() {
        // The key is built from the doubles' default text, e.g. 40.5 and -73.25 with time 3600
        // give "40.5,-73.25,3600".
        String latlon = latitude + "," + longitude;
        // A cache hit for this place and time skips the network request entirely.
        WeatherEntity weather = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), latlon + "," + time);
        if (weather != null) {
            waitingForData = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weather);
        } else {
            // Offline with no cached entry, the spinner is hidden and the method returns, leaving
            // waitingForData true, so the empty banner stays hidden.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
                return;
            }
            // The response arrives later through onWeatherResult.
            weatherRequester.requestHourlyWeather(latitude, longitude, time);
        }
    }

    public void updateBanners() {
        AdUtils.showBannerAd(bannerBottom, ObserverRegistry.mainBannerView);
        // The extra banner appears only after loading has finished and left no hourly entries.
        if (!waitingForData && hourlyItems.isEmpty()) {
            AdUtils.showBannerAd(bannerEmpty, ObserverRegistry.mainBannerView);
        }
    }

    private void replaceHourlyItems(List<DataHour> items) {
        // A null list leaves the previous entries in place.
        if (items != null) {
            hourlyItems.clear();
            hourlyItems.addAll(items);
        }
    }


    public void showWeather(WeatherEntity weather) {
        waitingForData = false;
        if (weather != null) {

            // The offset is given in hours; keep it in milliseconds
            try {
                // For example, "5.5" gives 5.5 * 3,600,000 = 19,800,000 ms and "-4" gives
                // -14,400,000; text that cannot be parsed leaves the previous offset.
                offsetMillis = (int)(Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }

            if (!headerSet) {
                // Once the real offset is known, formatStyled writes the final header, and the
                // flag keeps later results from rewriting it.
                hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather) + " "
                        + DateUtils.formatStyled(time * 1000L, offsetMillis, getContext()));
                headerSet = true;
            }

            replaceHourlyItems(weather.getHourly().getData());
            timeZone = weather.getTimezone();
            // No day list is passed, and the parsed offset goes in as milliseconds.
            adapter = new DetailsAdapter(getActivity(), hourlyItems, null, weather.getTimezone(), offsetMillis, ObserverRegistry.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
            if (dataDay != null)
                adapter.setMoonPhase(dataDay.getMoonPhase());
            hourlyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Because waitingForData is already false here, updateBanners also fills the
            // empty-state banner.
            if (hourlyItems.size() == 0) {
                hourlyList.setVisibility(View.GONE);
                mainActivity.setHomeBackground(R.drawable.bg_search_location);
                updateBanners();
            } else {
                hourlyList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onWeatherResult(RequestType requestType, String jsonResult, String requestTime) {
        super.onWeatherResult(requestType, jsonResult, requestTime);
        // The spinner is hidden and waiting ends for any request type, before the type is checked.
        progressBar.setVisibility(View.GONE);
        waitingForData = false;
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the requester's requesting flag once its hourly reply has arrived.
            weatherRequester.setRequesting(false);

            WeatherEntity weather = WeatherUtils.parseWeather(jsonResult);
            if (weather != null) {
                try {
                    // A reply is shown and cached only when parsing succeeds and it has a
                    // currently block; otherwise the list is left unchanged.
                    if (weather.getCurrently() != null) {
                        showWeather(weather);
                        String latlon = latitude + "," + longitude;
                        if (this.loading) {
                        }

                        // The response is cached under the place and the time passed to this
                        // callback.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), latlon + "," + requestTime, weather);
                    }
                } catch (Exception e) {
                    // Any exception from showing or saving the data is logged and swallowed.
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String errorMessage) {
        super.onWeatherError(requestType, errorCode, errorMessage);
        // On error only the spinner is hidden; the list, banners and waitingForData stay as they
        // were.
        progressBar.setVisibility(View.GONE);
    }
}
