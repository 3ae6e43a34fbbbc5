/*
 * Shows the weather for one saved address as a page, or banner ads instead when the address is an
 * ad entry. Showing an address reads a cached weather entity by its "lat,lng" key on a background
 * task. Data up to 30 minutes old is rendered; otherwise fetchWeather reads storage again and,
 * when that copy is missing or at least 15 minutes old and a network is available, asks
 * WeatherRequestManager for new data. A matching response is parsed and stored by SaveWeatherTask,
 * whose main-thread step calls updateUi to fill the views, the hourly chart (built through an
 * RxJava observable) and the daily lists. updateUi keeps the rendered entity, its current
 * conditions, first day, hour list, time zone and offset in fields, and the unit and format
 * callbacks redraw from those fields without a new request. bindViews, called from onCreateView,
 * must have run before any of these methods touch a view.
 */
package com.weather.local.forecast.channel.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.adapter.DailyChartAdapter;
import com.weather.local.forecast.channel.adapter.DailyForecastAdapter;
import com.weather.local.forecast.channel.adapter.HourlyAdapter;
import com.weather.local.forecast.channel.custom.DegreeValueFormatter;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.StoreIntents;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.BarChartItem;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.Pressure;
import com.weather.local.forecast.channel.models.WindSpeed;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.listener.ActionHandler;
import com.weather.local.forecast.channel.weather.listener.HourClickListener;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own listener for several roles: button clicks, pull-to-refresh, day-row clicks
 * passed from the daily adapter, and the callbacks handed to the hourly adapter. onActionClick and
 * onHourClick are empty, so those callbacks have no effect here.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        ItemClickListener, ActionHandler, HourClickListener {
    private View rootView;
    /**
     * Starts as an empty Address so that early reads do not hit null. onCreateView replaces it
     * with the "Address" argument, and showAddress replaces it again whenever the pager rebinds
     * the page.
     */
    private Address address = new Address();
    /**
     * Held so that a newer fetchWeather can cancel the pending storage read. A cancelled AsyncTask
     * does not run onPostExecute, so a superseded read cannot render or send a request.
     */
    LocationWeatherTask locationTask;
    private SaveWeatherTask weatherTask;
    /**
     * Held for the same reason as locationTask: showAddress cancels a pending cache read before
     * starting another, so an older address's entity cannot arrive after a newer one.
     */
    CachedWeatherTask cacheTask;
    /**
     * Set by showAddress. When true, updateUi saves the entity under KEY_ADD_DATABASE_WEATHER and
     * replaces the offset with the device's own offset. onCreateView passes the negation of the
     * "Load" argument.
     */
    private boolean saveToDatabase;
    /**
     * The entity last passed to updateUi, and null until the first render. LocationWeatherTask
     * uses null here to decide whether fresh stored data still needs drawing, and the hourly
     * observable and the detail dialog read it.
     */
    private WeatherEntity weatherEntity;

    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();

    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private String timezone;
    private HourlyAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    /**
     * The location's UTC offset in milliseconds. It is derived from the entity's offset text in
     * hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000. Every time label on the page is
     * formatted with it.
     */
    private int utcOffsetMillis = 0;
    /**
     * Replaced for each network request in LocationWeatherTask, so each request carries its own
     * tag. setRequesting(false) in onWeatherError acts on whichever instance was created last.
     */
    private WeatherRequestManager weatherRequester;

    private RelativeLayout adsContainer;
    private ScrollView weatherScroll;

    private RecyclerView dailyRecycler;
    private RecyclerView hourlyRecycler;
    private RecyclerView dailyChartRecycler;
    private WeatherDetailDialogs detailDialog;
    private LinearLayout currentlyDetailContainer, detailWeatherContainer;

    /**
     * Packs the address and the load flag into the arguments under "Address" and "Load", which
     * onCreateView reads back. The address goes in with putSerializable, so Address must be
     * Serializable.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean load) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", load);
        bundle.putSerializable("Address", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound before the address is shown, because showAddress and
        // everything after it write into the fields bindViews fills.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        // The lock label is hidden once more than three addresses are saved and shown otherwise,
        // including when the list is null. showAddress repeats this test because the list can
        // change between pages.
        List<Address> list = Preference.getAddressList(getContext());
        if (list != null && list.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }

        // Arguments are assumed present, as newInstance always sets them; a fragment built another
        // way would fail here.
        address = (Address) getArguments().getSerializable("Address");

        // This requester has no tag. Weather requests are sent through the new, tagged instances
        // that LocationWeatherTask creates.
        weatherRequester = new WeatherRequestManager(this);

        // The page the pager shows binds itself, as it may have been selected before it existed.
        // "Load" is false only on the first address's page.
        if (getUserVisibleHint()) {
            showAddress(address, !getArguments().getBoolean("Load"));
        }

        return rootView;
    }

    /**
     * A null address is ignored and leaves the page as it was. Otherwise the fields, the activity
     * title and the ad or weather layout switch to this address before any data loads.
     */
    public void showAddress(Address address, boolean saveToDatabase) {
        if (address == null) {
            return;
        }
        this.address = address;
        this.saveToDatabase = saveToDatabase;
        boolean isAdsAddress = this.address.isAdView();

        assert mainActivity != null;
        List<Address> list = Preference.getAddressList(getContext());
        if (list != null && list.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }

        // A current-location entry with no name gets the localized "current location" label. The
        // label is written into the Address object itself, so later titles and passed names reuse
        // it.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad entries hide the weather views and fill the two ad containers with the shared
        // banners. No weather data is loaded for them.
        if (isAdsAddress) {
            weatherContainer.setVisibility(View.GONE);
            adsContainer.setVisibility(View.VISIBLE);
            AdUtils.showBannerAd(adsTwoContainer, ObserverRegistry.mainBannerView);
            AdUtils.showBannerAd(nativeHomeAds, ObserverRegistry.pageBannerView);
            adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            weatherContainer.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.GONE);
            weatherScroll.fullScroll(View.FOCUS_UP);

            if (this.address != null && this.address.getGeometry() != null) {
                // The key is two doubles joined by a comma, so latitude 10.5 and longitude 106.25
                // give "10.5,106.25". fetchWeather, SaveWeatherTask and onWeatherResult build the
                // same string, and they must stay identical for cache lookups and tag matches to
                // work.
                String key = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                if (cacheTask != null) {
                    // Cancelling stops a pending cache read for an earlier address from rendering
                    // over this one; a cancelled task skips onPostExecute.
                    cacheTask.cancel(true);
                }
                cacheTask = new CachedWeatherTask(getContext(), key);
                cacheTask.execute(new String[]{""});
            }
        }
    }

    private ScrollView adsScroll;
    private LinearLayout nativeHomeAds, adsBottomContainer, medAdsContainer;
    private LinearLayout adsTwoContainer;

    /**
     * On ad pages this redoes the ad setup from showAddress, with the two banner calls in the
     * opposite order. On weather pages it places the same two banners into the medium and bottom
     * containers of the weather layout.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            weatherContainer.setVisibility(View.GONE);
            adsContainer.setVisibility(View.VISIBLE);
            AdUtils.showBannerAd(nativeHomeAds, ObserverRegistry.pageBannerView);
            AdUtils.showBannerAd(adsTwoContainer, ObserverRegistry.mainBannerView);
            adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            AdUtils.showBannerAd(medAdsContainer, ObserverRegistry.pageBannerView);
            AdUtils.showBannerAd(adsBottomContainer, ObserverRegistry.mainBannerView);
        }
    }

    /**
     * Quietly does nothing when the fragment has no context or the address lacks geometry or a
     * location. Otherwise it starts a storage read that decides between reusing data and sending a
     * request.
     */
    private void fetchWeather() {
        if (getContext() == null) {
            return;
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            final double longitude = address.getGeometry().getLocation().getLng();
            final double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " +
                    latitude + "," + longitude);
            try {
                if (locationTask != null) {
                    // A previous read still pending is cancelled, so a fast second refresh cannot
                    // start two requests.
                    locationTask.cancel(true);
                }
                String key = latitude + "," + longitude;
                locationTask = new LocationWeatherTask(getContext(), key, longitude, latitude);
                locationTask.execute(new String[]{""});
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off again by onWeatherResult, onWeatherError, onErrorResponse,
        // SaveWeatherTask.onSaved, or either branch of LocationWeatherTask.onDatabaseResult.
        swipeRefresh.setRefreshing(true);
        fetchWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Looks up and wires every view this class writes to, and sets the starting visibility:
     * weather shown, the current-details block hidden until updateUi finds summary text, and the
     * bottom ad containers hidden.
     */
    public void bindViews() {
        locationClickView = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });

        nativeHomeAds = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoContainer = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);

        adsBottomContainer = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        medAdsContainer = (LinearLayout) rootView.findViewById(R.id.ll_med_ads_home);

        nativeAdsBottom = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherContainer = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsContainer = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        currentlyDetailContainer = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherContainer = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        weatherContainer.setVisibility(View.VISIBLE);
        // The current-details block is shown again by the post in updateUi, once the summary text
        // is known.
        currentlyDetailContainer.setVisibility(View.GONE);
        detailWeatherContainer.setVisibility(View.VISIBLE);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);

        detailCurrentlyText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        detailWeatherText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        rainChanceText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;

        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);

        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        rainProbabilityText = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);

        //moon phase
        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseIcon = (ImageView) rootView.findViewById(R.id.iv_moon_phases);

        //recycler
        dailyRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);

        TextView llMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);
        nativeAdsBottom.setVisibility(View.GONE);
        adsBottomContainer.setVisibility(View.GONE);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        // The two recycler views have no case in onClick, so clicks on them fall through to the
        // default branch and do nothing.
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        detailCurrentlyText.setOnClickListener(this);
        detailWeatherText.setOnClickListener(this);

        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        // Pull-to-refresh is allowed only while the weather scroll sits at the very top, so that
        // scrolling the content up does not start a refresh. For example, scrollY 0 enables it and
        // scrollY 40 disables it.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // If scroll view is on the top we want to allow swipe event to swipe layout, otherwise disable it.
            if (weatherScroll.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        });
        shareButton.setOnClickListener(v -> onShareClick(v));
        rateButton.setOnClickListener(v -> onRateClick(v));
    }


    private LinearLayout weatherContainer, nativeAdsBottom;
    private TextView dateText, hourText, hourTypeText, temperatureText, temperatureUnitText, rainChanceText,
            minTempText, maxTempText, rainProbabilityText, summaryText, windText, humidityText,
            precipitationText, feelsLikeText, sunriseText, dewPointText, cloudCoverText, uvIndexText, pressureText,
            sunsetText, detailCurrentlyText, detailWeatherText, moonPhaseText;
    private ImageView weatherIcon, precipIcon, rateButton, shareButton, moonPhaseIcon;
    private SwipeRefreshLayout swipeRefresh;

    private LinearLayout locationClickView;
    private LineChart hourlyChart;

    private void onShareClick(View v) {
        StoreIntents.shareApp(getActivity());
    }

    private void onRateClick(View v) {
        StoreIntents.openPlayStore(getContext());
    }

    /**
     * Only weather responses are parsed here. A save still running from an earlier response is
     * cancelled so that its result is not shown over this one. The tag is the "lat,lng" key the
     * request was sent for, and a response for an address this page no longer shows is dropped.
     */
    @Override
    public void onWeatherResult(RequestType type, String json, String tag) {
        // Logged for every response type, before any filtering.
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        // Each of these conditions must hold. A response for another request type, or for a
        // "lat,lng" key that differs from the current address, only reaches the base class.
        if (type.equals(RequestType.WEATHER_REQUEST) && address.getGeometry() != null
                && tag.equals(address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng())) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            // The save task keeps the raw JSON and parses it off the main thread. Its onSaved then
            // renders the result.
            weatherTask = new SaveWeatherTask(json);

            weatherTask.execute(new String[]{""});
        }
        // The base class receives every response, after any save task for it has started.
        super.onWeatherResult(type, json, tag);
    }

    /**
     * Receives hourly temperatures on the main thread and draws the chart from at most the first
     * 24. A list of 48 values draws indices 0 to 23, and a list of 10 draws all 10. Errors and
     * completion are ignored, so a failed source leaves the chart as it was.
     */
    public Observer<ArrayList<Integer>> hourlyCallback() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

            }

            @Override
            public void onNext(ArrayList<Integer> integers) {
                setHourlyData(integers);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            public void setHourlyData(ArrayList<Integer> integers) {
                ArrayList<Integer> temps = new ArrayList<>();
                for (int i = 0; i < integers.size(); i++) {
                    if (i == 24) {
                        break;
                    }
                    temps.add(integers.get(i));
                }
                drawHourlyChart(temps);
            }
        };
    }


    /**
     * Reads weatherEntity when subscribed, not when created, so it reflects the latest render.
     * Fahrenheit values are only rounded; for Celsius each value is converted first and then
     * rounded. With no entity or no hourly data it emits an empty list, which drawHourlyChart
     * ignores.
     */
    public Observable<ArrayList<Integer>> hourlyTempObservable() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> e) {
                ArrayList<Integer> temps = new ArrayList<>();
                // This uses the entity's full hourly list rather than the 24-entry hourlyData; the
                // observer does the trimming.
                if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
                    for (DataHour hour : weatherEntity.getHourly().getData()) {
                        int temp = (int) Math.round(hour.getTemperature());
                        if (!isFahrenheit()) {
                            temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()));
                        }
                        temps.add(temp);
                    }
                }
                // Nothing is emitted to a subscriber that has already disposed.
                if (!e.isDisposed()) {
                    e.onNext(temps);
                    e.onComplete();
                }
            }
        });
    }

    public void loadHourlyChart() {
        // Conversion runs on the IO scheduler and drawing on the main thread, as chart views must
        // be touched there.
        hourlyTempObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(hourlyCallback());
    }

    /**
     * Builds one bar per day. Each bar holds the day's span, |max − min| truncated to an int, plus
     * its min and max. Every bar is then given the largest span as progressMax, so the bars share
     * one scale. With Fahrenheit, a day of 71.6/60.2 gives progress 11, min 60 and max 71; spans
     * 10, 14 and 8 give every bar progressMax 14. An empty daily list draws nothing.
     */
    public void loadDailyChart() {
        if (weatherEntity != null && weatherEntity.getDaily() != null) {
            if (weatherEntity.getDaily().getData().isEmpty()) {
                return;
            }
            ArrayList<BarChartItem> barChartItems = new ArrayList<>();
            int maxProgress = 0;

            for (DataDay day : weatherEntity.getDaily().getData()) {
                double maxTemp = day.getTemperatureMax();
                double minTemp = day.getTemperatureMin();
                if (!isFahrenheit()) {
                    // In Celsius the converted values are cast to int before the span is taken, so
                    // the span is the difference of already truncated values.
                    maxTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax());
                    minTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin());
                }
                int progress = (int) Math.abs(maxTemp - minTemp);
                if (maxProgress < progress) {
                    maxProgress = progress;
                }

                barChartItems.add(new BarChartItem(
                        progress,
                        (int) minTemp,
                        (int) maxTemp
                ));
            }

            for (int i = 0; i < barChartItems.size(); i++) {
                barChartItems.get(i).progressMax = maxProgress;
            }
            setupDailyChart(barChartItems);
        }

    }

    public void setupDailyChart(ArrayList<BarChartItem> barChartItems) {
        // A new adapter and layout manager are attached on each call, so unit or format changes
        // rebuild the chart fully.
        DailyChartAdapter adapter = new DailyChartAdapter(getContext(), barChartItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(linearLayoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the chart is made at least 56 dp wide per day; 7 days give 392
            // dp, converted to pixels. dailyData is the list updateUi took from the same entity
            // loadDailyChart reads, so the counts agree after a render.
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rebuilds the day list, passing this fragment as the item-click target that onItemClick
     * handles, then redraws the bar chart from the same entity. A failure is logged and the RTL
     * step below still runs.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(linearLayoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            loadDailyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            HorizontalScrollView scrollView7 = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the horizontal scroller is moved to its right end after a
            // 100 ms delay. Any failure there is ignored.
            if (isRtl()) {
                scrollView7.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView7.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the hour list with the current offset, unit and time format, then reloads the
     * hourly chart. Changing any of those settings therefore means calling this again.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, utcOffsetMillis, isFahrenheit(), is12HourFormat(),
                    this, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(linearLayoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            loadHourlyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Hour cells are given 70 dp each in 12-hour format and 50 dp otherwise, so 24
                // hours need at least 1,680 dp or 1,200 dp. adjustChartMargins uses the same
                // 12-hour test for the chart above the list.
                if (is12HourFormat()) {
                    hourlyRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourlyRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView scrollView24 = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            // Same delayed right-end scroll as the day list, for right-to-left layouts.
            if (isRtl()) {
                scrollView24.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView24.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Below API 17 the direction comes from the default locale, and from the resource
     * configuration otherwise. It needs an attached context, because getContext() is dereferenced
     * first.
     */
    public boolean isRtl() {
        Configuration configuration = getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                    == View.LAYOUT_DIRECTION_RTL;
        } else {
            return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

    }

    /**
     * Sorts a copy, so the caller's list keeps its hour order for plotting. The axis spans 2 above
     * the highest value and 5 below the lowest, so temperatures 18 to 27 give an axis from 13 to
     * 29. An empty list leaves the axis unchanged.
     */
    private void configureYAxis(ArrayList<Integer> sourceList, com.github.mikephil.charting.components.YAxis chartLeftY) {
        ArrayList<Integer> list = new ArrayList<>(sourceList);
        Collections.sort(list);
        if (list.isEmpty()) {
            return;
        }
        chartLeftY.setAxisMaximum((float) (list.get(list.size() - 1) + 2));
        chartLeftY.setAxisMinimum((float) (list.get(0) - 5));
    }

    /**
     * Does nothing without a chart view or with no temperatures. Otherwise it fixes margins, turns
     * off every interaction, and hides the legend, description and x-axis, so only the filled line
     * and its value labels show.
     */
    public void drawHourlyChart(ArrayList<Integer> temps) {
        if (hourlyChart != null && !temps.isEmpty()) {
            adjustChartMargins();

            // no description text
            hourlyChart.getDescription().setEnabled(false);

            // disable scaling, dragging and touch
            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);

            hourlyChart.setDrawGridBackground(false);

            hourlyChart.setDragDecelerationEnabled(false);

            // reverse the order for right-to-left layouts
            if (isRtl()) {
                ArrayList<Integer> reversedTemps = new ArrayList<>();
                for (int i = temps.size() - 1; i >= 0; i--) {
                    reversedTemps.add(temps.get(i));
                }
                setChartData(reversedTemps);
            } else {
                setChartData(temps);
            }

            hourlyChart.getLegend().setEnabled(false);

            // X axis
            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextColor(0);
            xAxis.setEnabled(false);
        }
    }

    /**
     * Plots temperature i at x = i, so [20, 21] becomes the points (0, 20) and (1, 21). When the
     * chart already holds a data set, only its values are swapped and the chart notified. Colour,
     * fill and value formatting are therefore set only on the first draw.
     */
    public void setChartData(ArrayList<Integer> temps) {
        // y axis (left)
        com.github.mikephil.charting.components.YAxis leftAxis = hourlyChart.getAxisLeft();
        configureYAxis(temps, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        // y axis (right)
        com.github.mikephil.charting.components.YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<com.github.mikephil.charting.data.Entry> values = new ArrayList<com.github.mikephil.charting.data.Entry>();
        for (int i = 0; i < temps.size(); i++) {
            values.add(new com.github.mikephil.charting.data.Entry(i, temps.get(i), null));
        }

        // The first data set is cast to LineDataSet; the else branch is the only place that
        // creates it.
        if (hourlyChart.getData() != null &&
                (hourlyChart.getData().getDataSetCount() > 0)) {
            ((com.github.mikephil.charting.data.LineDataSet) hourlyChart.getData().getDataSetByIndex(0))
                    .setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // create a dataset
            com.github.mikephil.charting.data.LineDataSet set1 = new com.github.mikephil.charting.data.LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new DegreeValueFormatter(getContext()));

            // A drawable fill needs API 18 or higher; older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getContext(),
                        R.drawable.fade_white);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            // Highlighting is turned off, matching the touch handling disabled in drawHourlyChart.
            data.setHighlightEnabled(false);

            // set data
            hourlyChart.setData(data);
        }
        hourlyChart.invalidate();

    }

    /**
     * Uses 16 dp side margins in 12-hour format and 7 dp otherwise. This is the same test that
     * sets the wider or narrower hour cells in setupHourlyList.
     */
    public void adjustChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Renders one entity into every view and field, then rebuilds both lists and charts. It
     * returns early when detached. It expects the entity to hold hourly data and at least one day;
     * the reads of get(0) below have no guard.
     */
    private void updateUi(WeatherEntity weatherEntity) {

        if (getContext() == null) return;

        // With saveToDatabase set, the entity is stored under KEY_ADD_DATABASE_WEATHER before the
        // null check below.
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }

        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;
        try {
            // The offset text is in hours, so "-7" gives -25,200,000 ms. Text that is not a number
            // leaves the previous offset in place.
            utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }

        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        currently = weatherEntity.getCurrently();
        // On the page with saveToDatabase set, the entity's offset is replaced by the device's
        // current offset, with DST included. For example, a raw +1 h with an active +1 h DST gives
        // 7,200,000. This value is then stored under KEY_HOME_ADDRESS_OFFSET.
        if (saveToDatabase) {
            int localTimeZoneOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                localTimeZoneOffset += TimeZone.getDefault().getDSTSavings();
            }

            if (utcOffsetMillis != localTimeZoneOffset) {
                utcOffsetMillis = localTimeZoneOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", utcOffsetMillis, getContext());
        }

        int iconResourceId = WeatherUtils.getWeatherIcon(currently.getIcon());
        // A summary containing "Humid" replaces the icon picked from the icon code with the
        // humidity drawable. precipIcon later reuses the same resource.
        if (currently.getSummary().contains("Humid")) {
            iconResourceId = R.drawable.humidity;
        }
        timezone = weatherEntity.getTimezone();
        // Entity times are in seconds, so they are multiplied by 1000L to get milliseconds before
        // formatting at the location's offset.
        dateText.setText(DateUtils.formatLocalized(currently.getTime() * 1000L, utcOffsetMillis, "EEE", getContext()) + " "
                + DateUtils.formatStyled(currently.getTime() * 1000L, utcOffsetMillis, getContext()));
        // refresh() overwrites this a few steps later with the current time at the offset.
        hourText.setText(DateUtils.formatWithOffset(currently.getTime() * 1000L, utcOffsetMillis, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));

        hourlyData = weatherEntity.getHourly().getData();

        // Only lists longer than 24 are cut, down to indices 0 to 23; lists of 24 or fewer are
        // kept whole. The trimmed list is what the hour list and the "more hours" screen receive.
        if (hourlyData != null && hourlyData.size() > 24) {
            ArrayList<DataHour> dataHours = new ArrayList<>();
            for (int i = 0; i <= 23; i++) {
                dataHours.add(hourlyData.get(i));
            }
            hourlyData = dataHours;
        }
        dailyData = weatherEntity.getDaily().getData();
        today = dailyData.get(0);

        // 24-hour format shows "06:12"; 12-hour format shows "06:12 AM", with the AM/PM text
        // depending on the locale.
        if (!is12HourFormat()) {
            sunriseText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "HH:mm"));
            sunsetText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "HH:mm"));
        } else {
            sunriseText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "hh:mm a"));
            sunsetText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "hh:mm a"));
        }
        refresh();

        // Entity temperatures are in Fahrenheit, as every Celsius path here converts them.
        // Fahrenheit is rounded as it is, and Celsius is converted and then rounded.
        if (isFahrenheit()) {
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
        } else {
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                    Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
            minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
        }

        weatherIcon.setImageResource(iconResourceId);
        // Cloud cover and humidity are fractions, so 0.456 shows as "46%".
        cloudCoverText.setText(Math.round(100 * currently.getCloudCover()) + "%");
        humidityText.setText((Math.round(currently.getHumidity() * 100)) + "%");

        // The moon phase is text, parsed as a double for both the name and the icon.
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(
                Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()
        ));
        moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
        // The number is truncated while the level text is chosen from the full value, so 6.8 shows
        // as "6 (level for 6.8)".
        int uv = (int) currently.getUvIndex();
        String textUv = WeatherUtils.getUvIndexLevel(getContext(), currently.getUvIndex());
        uvIndexText.setText(uv + " (" + textUv + ")");

        StringBuilder sb = new StringBuilder();
        // The type label goes in parentheses only when isPrecipTypeEmpty returns false. The
        // probability is a fraction in text, so "0.35" becomes " 35". A null value counts as "0",
        // and text that does not parse gives " 0".
        if (!WeatherUtils.isPrecipTypeEmpty(getContext(), currently.getPrecipType())) {
            sb.append("(");
            sb.append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType()));
            sb.append(")");
        }
        try {
            sb.append(" ").append((int) ((Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability())) * 100));
        } catch (NumberFormatException e) {
            sb.append(" 0");
        }
        sb.append("%");
        // The same precipitation text fills both the chance-of-rain and the probability views.
        rainChanceText.setText(sb.toString().trim());
        rainProbabilityText.setText(sb.toString().trim());

        // Keeps at least one integer digit and at most six decimals, dropping trailing zeros, so
        // 0.25 prints "0.25" and 3.0 prints "3".
        DecimalFormat df = new DecimalFormat("#0.######");

        if (isFahrenheit()) {
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
        }
        updateWindText();

        // With the default millimetre setting the intensity is converted; any other setting shows
        // the stored value with the inch label.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(df.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(df.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
        // The preference defaults to mbar. hPa and mbar both show the stored value rounded, since
        // the two units are equal in size; any value other than mmHg, inHg or hPa falls through to
        // mbar.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(Math.round(WeatherUtils.toMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(Math.round(WeatherUtils.toInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_mbar));
        }
        // The lists are rebuilt only after hourlyData, dailyData, timezone and utcOffsetMillis are
        // set, because the adapters and charts read those fields.
        setupHourlyList();
        setupDailyList();
        precipIcon.setImageResource(iconResourceId);

        mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(currently.getIcon()), isBackgroundImageHidden());

        // set, not add: each update replaces this listener instead of piling another one up.
        weatherScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // If scroll view is on the top we want to allow swipe event to swipe layout, otherwise disable it.
            if (weatherScroll.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        });

        // Posted so the check runs after the summary text set above has been applied. The
        // current-details block is shown only when the summary view has text.
        summaryText.post(() -> {
            if (WeatherUtils.hasText(summaryText)) {
                currentlyDetailContainer.setVisibility(View.VISIBLE);
            } else {
                currentlyDetailContainer.setVisibility(View.GONE);
            }
        });

        // Posted to the main thread, so the adapter set in setupHourlyList is attached before the
        // scroll. When WeatherUtils asks for it, the list jumps to its last hour. A missing
        // adapter or other failure is logged.
        new Handler().post(() -> {
            if (WeatherUtils.shouldScrollToEnd(getContext())) {
                try {
                    hourlyRecycler.scrollToPosition(hourlyRecycler.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }

        });

    }

    /**
     * The unit preference defaults to km/h. Unrecognised values show the raw speed with the
     * distance_mi label, followed by the compass direction.
     */
    private void updateWindText() {
        // Nothing is shown before current conditions exist.
        if (currently == null) {
            return;
        }
        StringBuilder result = new StringBuilder();
        // The preference is read again in each branch. Each branch converts the stored speed with
        // its WeatherUtils helper and rounds it, so a converted 12.6 shows as "13" plus the unit
        // label.
        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
            result.append(" ");
            result.append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
            result.append(" ");
            result.append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toKnots(currently.getWindSpeed()))));
            result.append(" ");
            result.append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
            result.append(" ");
            result.append(getContext().getString(R.string.distance_fts));
        } else {
            result.append(String.valueOf(Math.round(currently.getWindSpeed())));
            result.append(" ");
            result.append(getContext().getString(R.string.distance_mi));
        }
        // The compass direction comes from the wind bearing and is appended after a comma.
        windText.setText(result + ", " + WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
    }


    /**
     * Temperatures are redrawn in the currently chosen unit and the lists rebuilt, when the unit
     * changes.
     */
    @Override
    public void onTemperatureUnitChanged() {
        // Runs before any data arrives too, in which case it formats the empty Currently and
        // DataDay objects the fields start with.
        super.onTemperatureUnitChanged();

        if (isFahrenheit()) {
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");

            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                    Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
        }

        // Rebuilding both lists also rebuilds the hourly chart and the daily bars in the new unit.
        setupHourlyList();
        setupDailyList();
    }

    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        DecimalFormat df = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(df.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(df.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();

        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(Math.round(WeatherUtils.toMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(Math.round(WeatherUtils.toInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_mbar));
        }

    }

    @Override
    public void onHideBackgroundChanged() {
        super.onHideBackgroundChanged();
        if (currently != null) {
            mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(currently.getIcon()), isBackgroundImageHidden());
        } else {
            mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindText();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "HH:mm"));
                sunsetText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "HH:mm"));
            } else {
                sunriseText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "hh:mm a"));
                sunsetText.setText(DateUtils.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "hh:mm a"));
            }
            refresh();
            setupHourlyList();
        }

    }

    /**
     * On a date-format change, the date line is replaced by today's date at the stored offset.
     */
    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        dateText.setText(DateUtils.formatDateWithDay(getContext(), utcOffsetMillis));
    }

    @Override
    public void onWeatherError(RequestType type, int errorCode, String error) {
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequesting(false);
            mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
            }

            swipeRefresh.setRefreshing(false);
            if (!error.isEmpty()) {
                showToast(error);
            }
        }
        super.onWeatherError(type, errorCode, error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
        swipeRefresh.setRefreshing(false);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreHour:
                // Opens the hourly screen once hours exist, passing the 24-entry hour list, the
                // days, the time zone, the offset and the address name. The drawer is locked
                // closed while that screen shows.
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new HourlyListFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("KEY_HOURLY", hourlyData);
                    bundle1.putSerializable("KEY_DAY", dailyData);
                    bundle1.putString("KEY_TIMEZONE", timezone);
                    bundle1.putInt("KEY_OFFSET", utcOffsetMillis);
                    bundle1.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(bundle1);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
                break;

            case R.id.llMoreDay:
                // Uses the same hourly-data test as the branch above before opening the daily
                // screen, with everything except the hour list.
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", utcOffsetMillis);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.tv_detail_currently:
                // The dialog helper is created on first use and reused for both detail dialogs.
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showCurrentlyDialog(getContext(), currently, utcOffsetMillis, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showWeatherDetailDialog(getContext(), weatherEntity, currently, utcOffsetMillis);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActionClick(View view, boolean select) {

    }

    @Override
    public void onHourClick(View card, int position) {

    }

    @Override
    public void onItemClick(View v, int position, boolean isLongClick) {
        // Only day rows act on clicks. position indexes the entity's daily list, which the day
        // adapter was built from. Any failure, such as an address without geometry, is logged
        // instead of crashing.
        int id = v.getId();
        if (id == R.id.rl_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String addressName = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();
                    long dayTime = weatherEntity.getDaily().getData().get(position).getTime();
                    mainActivity.hourlyLocationFragment = HourlyLocationFragment.newInstance(addressName, timezone, latitude, longitude, dayTime);
                    // For the current-location page, the new screen is put into loading mode
                    // before it is shown.
                    if (address.isCurrentAddress) {
                        mainActivity.hourlyLocationFragment.setLoading(true);
                    }
                    mainActivity.hourlyLocationFragment.setDataDay(weatherEntity.getDaily().getData().get(position));
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyLocationFragment, true);
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh() {
        try {
            if (!is12HourFormat()) {
                hourText.setText(DateUtils.formatNow(utcOffsetMillis, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateUtils.formatNow(utcOffsetMillis, "hh:mm"));
                hourTypeText.setText(DateUtils.formatNow(utcOffsetMillis, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * A raw AsyncTask: parseAndSave runs in the background and onSaved on the main thread. The
     * background result is always true; whether anything renders depends on the parsed entity
     * field.
     */
    private class SaveWeatherTask extends AsyncTask {
        private String json;
        private WeatherEntity weatherEntity = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseAndSave((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onSaved((Boolean) object);
        }

        SaveWeatherTask(String json) {
            this.json = json;
        }

        protected Boolean parseAndSave(String... params) {
            // The parsed entity is kept in this task's own field, which shadows the fragment's
            // field until onSaved hands it to updateUi.
            weatherEntity = WeatherUtils.parseWeather(json);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(address.getFormatted_address());

                // This timestamp is what the 30-minute check in CachedWeatherTask and the
                // 15-minute check in LocationWeatherTask measure against.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        // Stored under the same "lat,lng" key the two readers use. A storage
                        // failure is printed and skipped, and the widgets are updated anyway.
                        ApplicationModules.getInstants().saveWeatherData(getContext(), key, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgets(getContext());
            }
            return true;
        }

        /**
         * A parse that yielded nothing still stops the spinner and enables the location button,
         * leaving the old data on screen.
         */
        protected void onSaved(Boolean result) {
            if (weatherEntity != null) {
                updateUi(weatherEntity);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Loads the stored entity for a key in the background and, on the main thread, either renders
     * it or calls fetchWeather when it is missing or stale.
     */
    private class CachedWeatherTask extends AsyncTask {
        private Context context;
        private String key;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadCached((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onCachedResult((WeatherEntity) object);
        }

        public CachedWeatherTask(Context context, String key) {
            this.context = context;
            this.key = key;
        }

        protected WeatherEntity loadCached(String... params) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), key);
        }

        protected void onCachedResult(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                // The background is set from the cached icon even when the data is too old to
                // render.
                mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon()), isBackgroundImageHidden());
                // cached data older than 30 minutes is fetched again
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) > 1800000) {
                    fetchWeather();
                } else {
                    updateUi(weatherEntity);
                }
            } else {
                fetchWeather();
            }
        }
    }

    /**
     * Reads the stored entity again for fetchWeather and either reuses it or sends a network
     * request. Its 15-minute limit is stricter than the cache task's 30 minutes. So data 20
     * minutes old is rendered when the page opens, while a pull-to-refresh on it sends a request.
     */
    private class LocationWeatherTask extends AsyncTask {

        double longitude, latitude;
        private Context context;
        private String key;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFromDatabase((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onDatabaseResult((WeatherEntity) object);
        }

        public LocationWeatherTask(Context context, String key,
                                   double longitude, double latitude) {
            this.context = context;
            this.key = key;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        protected WeatherEntity loadFromDatabase(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        protected void onDatabaseResult(WeatherEntity weatherEntity) {
            // stored data younger than 15 minutes is used without a new request
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 900000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(
                        weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // When the page already shows an entity, fresh stored data is not drawn again; the
                // refresh only stops the spinner.
                if (WeatherHomeFragment.this.weatherEntity == null)
                    updateUi(weatherEntity);
                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                if (WeatherUtils.isNetworkAvailable(context)) {
                    // This loading message is closed by WeatherUtils.dismissProgress in
                    // onWeatherResult or onWeatherError.
                    WeatherUtils.showMessage(context, context.getString(R.string.alert_loading_data));
                    // The third argument is passed as 0L. The response arrives in onWeatherResult
                    // or onWeatherError. Each request gets its own manager, so its response comes
                    // back tagged with the key it was sent for.
                    weatherRequester = new WeatherRequestManager(WeatherHomeFragment.this);
                    weatherRequester.setTag(key);
                    weatherRequester.getWeatherData(latitude, longitude, 0L);
                } else {
                    // Offline, the page keeps whatever it shows, resets the background to bg1,
                    // stops the spinner and shows a no-network toast.
                    mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }


}
