/*
 * Builds the two pages of a lock-screen ViewPager shown from a service: page 0 has a clock,
 * current conditions, an hourly strip and a slide-to-unlock bar, and page 1 has detailed readings
 * with hourly and daily lists. The constructor stores the forecast and its collaborators, joins
 * three observer lists, subscribes to the once-a-minute time tick broadcast and turns the
 * forecast's hour offset into milliseconds. instantiateItem inflates one layout per position and
 * hands it to a bind method, which reads the unit and clock preferences and writes formatted
 * values into the views. The clock views captured while binding page 0 are kept in shared fields
 * that refreshTime rewrites on every tick, and the settings button opens a dialog whose Done
 * action saves notification and lock screen choices and can stop the lock service.
 */
package com.weather.local.forecast.channel.adapter;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.NotificationPermissionChecker;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Precipitation;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.DataHour;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.ServiceLockScreen;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.customview.UnlockBar;
import com.weather.local.forecast.channel.weather.indicator.PageIndicator;
import com.weather.local.forecast.channel.weather.listener.ActionHandler;
import com.weather.local.forecast.channel.weather.listener.HourClickListener;
import com.weather.local.forecast.channel.weather.listener.hourly.HourlyDataListener;
import com.weather.local.forecast.channel.weather.listener.location.LocationDataListener;
import com.weather.local.forecast.channel.weather.listener.screen.ScreenObserver;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The unit and format callbacks have empty bodies, so pages already bound keep the values they
 * were drawn with. The tick receiver registered in the constructor stays registered until
 * unregisterTimeTick is called, because destroyItem does not remove it.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements
        HourClickListener, HourlyDataListener, LocationDataListener,
        ScreenObserver {
    /**
     * Clock views taken from page 0 in bindHomeViews. They stay null until that page is bound,
     * which is why refreshTime checks both before writing.
     */
    private TextView timeText;
    /**
     * AM/PM marker paired with timeText. refreshTime sets it to empty text in 24-hour mode.
     */
    private TextView amPmText;

    /**
     * Place name shown on both pages: addressText on page 0 and nameText on page 1.
     */
    private String locationName;
    /**
     * The Service passed to the constructor. It is used for inflating, preferences, the receiver,
     * dialogs, broadcasts and stopping the service.
     */
    private Context context;
    /**
     * UTC offset of the forecast location in milliseconds. It stays 0 when weather is null or the
     * offset text does not parse. It is passed to both hourly adapters and to the sunrise and
     * sunset formatting.
     */
    private int timeZoneOffset = 0;
    /**
     * Unit and clock flags are read as strings and go through Boolean.parseBoolean, so any stored
     * text other than "true" (in any case) counts as false.
     */
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Receives clicks from the share, rate, settings and camera buttons with true, and from the
     * dialog's Done button with false.
     */
    private ActionHandler actionHandler;
    private PagerListener pagerListener;
    /**
     * Forecast for one location and may be null. When it is null, page 1 stays as inflated and
     * page 0 only gets its listeners and clock views.
     */
    private WeatherEntity weather;
    /**
     * Used to close the lock screen and to stop the surrounding pager from intercepting swipes
     * while the hourly list or unlock bar is being touched.
     */
    private PageIndicator indicator;
    /**
     * Queried each time the dialog opens and again when Done is pressed, so a permission change
     * made in between is seen.
     */
    private NotificationPermissionChecker permissionChecker;
    /**
     * Pager that hosts these pages. onHourClick asks it to stop intercepting the current touch
     * gesture.
     */
    private ViewPager viewPager;

    /**
     * The tick receiver is registered before any page exists, so refreshTime can run before page 0
     * is bound. The null checks in refreshTime cover that case.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weather, String locationName, ActionHandler actionHandler, PagerListener pagerListener, PageIndicator indicator, NotificationPermissionChecker permissionChecker, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.actionHandler = actionHandler;
        this.pagerListener = pagerListener;
        this.indicator = indicator;
        this.locationName = locationName;
        // Adds this adapter to three observer lists. destroyItem removes it from all three as soon
        // as either page is destroyed.
        ObserverRegistry.TemperatureUnitObservers.register(this);
        ObserverRegistry.WindSpeedUnitObservers.register(this);
        ObserverRegistry.DateTimeFormatObservers.register(this);
        this.permissionChecker = permissionChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered
        // in code, which is why it is registered here on the service context.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        boolean experimentEnabled = FeatureFlags.experimentEnabled;

        // Worked numbers: an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms, and "-7" gives
        // -25,200,000 ms. Even a 14-hour offset, 50,400,000 ms, fits easily in an int. Text that
        // does not parse leaves the field at 0.
        if (weather != null) {
            try {
                // offset is given in hours, stored in milliseconds
                timeZoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this receiver already exists
     * when the constructor registers it.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs onReceive on the main thread, so
            // refreshTime may set TextView text directly.
            refreshTime();
        }
    };

    /**
     * unregisterReceiver throws when the receiver is not registered. A second call therefore only
     * prints a stack trace and does nothing else.
     */
    public void unregisterTimeTick() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty. refreshTime re-reads the 12-hour flag on every tick, so a clock format change still
     * shows on page 0 at the next minute.
     */
    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onHourClick(View hourlyCard, int position) {
        // Calling this on the pager sets its own disallow flag and passes the request up to its
        // parents, so a drag that starts on an hourly card scrolls the list instead of turning the
        // page. The flag lasts until the current gesture ends.
        this.viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onDateFormatChanged() {

    }

    /**
     * Holds the view references for one page. Each bind method fills only the fields found in its
     * own layout, and the other fields stay null. A new holder is made on every instantiateItem
     * call, so the dialog cached in it belongs to that page instance.
     */
    private class LockViews {
        RecyclerView hourList, dayList;
        TextView nameText, humidityText, precipitationText, weatherTemp, sunriseText, dewPointText,
                cloudCoverText, pressureText, sunsetText, rainChanceText, uvIndexText, moonPhaseText;
        ImageView detailPrecipIcon, weatherIcon, moonPhaseIcon, shareButton;
        ImageView rateButton;
        TextView temperatureUnitText, hourText, amPmText, dateText, temperatureText, tempMaxText,
                tempMinText, windSpeedText, addressText, summaryText;

        ImageView thumbnailIcon,
                settingsButton, cameraButton;
        RecyclerView weatherHourList;
        /**
         * Created lazily on the first settings click and reused on later clicks from the same page
         * instance.
         */
        private Dialog renameDialog;
        UnlockBar unlockBar;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        TextView detailTemperature;
        TextView detailTemperatureUnit;
        TextView detailTempMax;
        TextView detailTempMin;
        TextView detailWindSpeed;
        TextView detailWind;
        TextView detailSummary;
    }

    /**
     * getCount returns 2, so the pager only asks for positions 0 and 1. Any other position would
     * return the bare View created below without adding it to the container.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Position 0 inflates the banner layout and fills it through bindHomeViews. Position 1
        // inflates the home layout and fills it through bindDetailViews. Each field set on
        // LockViews must exist in the layout actually inflated here.
        switch (position) {
            case 0:
                // Inflating with a null parent drops the layout_ attributes of the XML root.
                // addView then gives the view the container's default layout params.
                itemView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert itemView != null;
                // The returned object is this same view. isViewFromObject matches pages to views
                // by identity, so the view added here and the view returned must be the same one.
                container.addView(itemView, 0);

                LockViews lockViews = new LockViews();
                bindHomeViews(itemView, lockViews);

                break;
            case 1:
                itemView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert itemView != null;
                // addView at index 1 needs at least one child already in the container; otherwise
                // it throws IndexOutOfBoundsException.
                container.addView(itemView, 1);

                LockViews detailViews = new LockViews();
                // Unlike bindHomeViews, this call is not wrapped in a try, so an exception while
                // binding page 1 leaves instantiateItem.
                bindDetailViews(itemView, detailViews);
                break;

        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        ObserverRegistry.TemperatureUnitObservers.unregister(this);
        ObserverRegistry.WindSpeedUnitObservers.unregister(this);
        ObserverRegistry.DateTimeFormatObservers.unregister(this);
    }

    @Override
    public int getCount() {
        // Always two pages, whether or not weather data is present.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Reference equality works because instantiateItem returns the page view itself as the key
        // object.
        return view == object;
    }

    /**
     * Does nothing when weather is null. An empty daily list or a moon phase that does not parse
     * throws here, and the exception reaches the caller.
     */
    private void bindDetailViews(View itemView, LockViews lockViews) {
        if (weather != null) {
            // The icon comes from the current icon code and is replaced by the humidity drawable
            // when the summary contains "Humid". String.contains is case-sensitive, so "humid"
            // does not match.
            int iconId = WeatherUtils.getWeatherIcon(weather.getCurrently()
                    .getIcon());
            if (weather.getCurrently()
                    .getSummary()
                    .contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            // Both flags are read once per bind. Changing either preference later does not redraw
            // this page.
            boolean isFahrenheit = Boolean.parseBoolean(preferences
                    .getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean
                    .parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H",
                            context));

            lockViews.topAdContainer = itemView.findViewById(R.id.ll_native_adview_lock_top);
            lockViews.bottomAdContainer = itemView.findViewById(R.id.ll_native_adview_lock_botton);
            lockViews.detailTemperature = itemView.findViewById(R.id.tv_temperature_lock_details);
            lockViews.detailTemperatureUnit = itemView.findViewById(R.id.tv_type_temperature_details);
            lockViews.detailTempMax = itemView.findViewById(R.id.tv_temperature_max_lock_details);
            lockViews.detailTempMin = itemView.findViewById(R.id.tv_temperature_min_lock_details);
            lockViews.detailWind = itemView.findViewById(R.id.tv_wind_details);
            lockViews.detailWindSpeed = itemView.findViewById(R.id.tv_wind_speed_details);
            lockViews.detailSummary = itemView.findViewById(R.id.tv_summary_details);

            lockViews.detailPrecipIcon = itemView
                    .findViewById(R.id.iv_precip_type_lock_details);
            lockViews.dayList = itemView
                    .findViewById(R.id.rv_day_lock_details);
            lockViews.hourList = itemView
                    .findViewById(R.id.rv_hour_lock_details);
            lockViews.nameText = itemView
                    .findViewById(R.id.tv_name_lock);
            lockViews.humidityText = itemView
                    .findViewById(R.id.tvHumidity);
            lockViews.precipitationText = itemView
                    .findViewById(R.id.tvPrecipitation);
            lockViews.weatherTemp = itemView
                    .findViewById(R.id.tvWillHome);
            lockViews.sunriseText = itemView
                    .findViewById(R.id.tvSunrise);
            lockViews.dewPointText = itemView
                    .findViewById(R.id.tvDewPoint);
            lockViews.cloudCoverText = itemView
                    .findViewById(R.id.tvCloudCover);
            lockViews.pressureText = itemView
                    .findViewById(R.id.tvPressure);
            lockViews.sunsetText = itemView
                    .findViewById(R.id.tvSunset);
            lockViews.rainChanceText = itemView
                    .findViewById(R.id.tv_chance_of_rain);
            lockViews.uvIndexText = itemView
                    .findViewById(R.id.tv_uv_index);
            lockViews.moonPhaseText = itemView
                    .findViewById(R.id.tv_moon_phases);
            lockViews.moonPhaseIcon = itemView
                    .findViewById(R.id.iv_moon_phases);
            lockViews.weatherIcon = itemView
                    .findViewById(R.id.ivWeatherHome);
            lockViews.shareButton = itemView
                    .findViewById(R.id.iv_share_details_lock);
            lockViews.rateButton = itemView
                    .findViewById(R.id.iv_rate_details_lock);

            Currently currently = weather.getCurrently();
            ArrayList<DataDay> daily = weather.getDaily()
                    .getData();
            ArrayList<DataHour> hourly = weather.getHourly()
                    .getData();
            // Today is the first daily entry. An empty list throws IndexOutOfBoundsException at
            // this point.
            DataDay today = weather.getDaily()
                    .getData()
                    .get(0);
            // The zone name goes only to the day adapter. The hourly list and sunrise and sunset
            // use the numeric timeZoneOffset instead.
            String timeZone = weather.getTimezone();

            lockViews.nameText.setText(locationName);
            // A TextView with marquee ellipsizing only scrolls while it is selected, which is why
            // selection is turned on for the name.
            lockViews.nameText.setSelected(true);

            // Share and rate both forward the clicked view with true, the same call the page 0
            // buttons make.
            lockViews.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onActionClick(v, true);
                }
            });

            lockViews.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onActionClick(v, true);
                }
            });

            // Cloud cover is a fraction: 0.734 × 100 = 73.4, Math.round gives 73, and the text is
            // "73 %" with a space before the sign. Humidity below uses the same steps.
            lockViews.cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + " %");
            lockViews.detailPrecipIcon.setImageResource(iconId);
            lockViews.weatherIcon.setImageResource(iconId);
            lockViews.humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + " %");
            // Pressure is only rounded, with no unit conversion, and then the mbar unit string is
            // appended.
            lockViews.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            // Dew point is shown raw when Fahrenheit is selected and passed through
            // fahrenheitToCelsius otherwise. This follows the same raw-or-converted rule as the
            // temperatures below.
            lockViews.dewPointText.setText(String.valueOf(Math.round(isFahrenheit ? currently.getDewPoint()
                    : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            lockViews.detailSummary.setText(WeatherUtils.translateSummary(weather.getCurrently()
                    .getSummary(), context));
            lockViews.detailWind.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            lockViews.uvIndexText.setText(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex()));

            // The moon phase arrives as text and is parsed as a double twice, once for the name
            // and once for the icon. Text that is not a number throws NumberFormatException.
            lockViews.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            lockViews.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            // Builds text such as "(type) 50%" from a precipitation type name and a probability of
            // "0.5". With no type, the leading space from the append below is trimmed, leaving
            // just "50%".
            StringBuilder rainChance = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                rainChance.append("(");
                rainChance.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                rainChance.append(")");
            }

            // lock screen precipitation chance:
            try {
                // A null probability is treated as "0". The int cast truncates toward zero, so
                // "0.5" becomes 50.0 and then 50.
                rainChance.append(" ").append((int) (Float.parseFloat(
                        currently.getPrecipProbability() == null ? "0"
                                : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                // Probability text that does not parse is shown as 0, so the text ends in "0%".
                rainChance.append(" 0");
            }
            rainChance.append("%");
            lockViews.rainChanceText.setText(rainChance.toString()
                    .trim());
            // Sun times are epoch seconds. The 1000L makes the product a long, because current
            // epoch seconds times 1000 is beyond int range. "HH:mm" gives 18:05, while "hh:mm a"
            // gives 06:05 followed by the locale's PM marker.
            if (!is12Hour) {
                lockViews.sunriseText
                        .setText(DateUtils.formatWithOffset(
                                weather.getDaily()
                                        .getData()
                                        .get(0)
                                        .getSunriseTime() * 1000L,
                                timeZoneOffset, "HH:mm"));
                lockViews.sunsetText
                        .setText(DateUtils.formatWithOffset(
                                weather.getDaily()
                                        .getData()
                                        .get(0)
                                        .getSunsetTime() * 1000L,
                                timeZoneOffset, "HH:mm"));
            } else {
                lockViews.sunriseText
                        .setText(DateUtils.formatWithOffset(
                                weather.getDaily()
                                        .getData()
                                        .get(0)
                                        .getSunriseTime() * 1000L,
                                timeZoneOffset, "hh:mm a"));
                lockViews.sunsetText
                        .setText(DateUtils.formatWithOffset(
                                weather.getDaily()
                                        .getData()
                                        .get(0)
                                        .getSunsetTime() * 1000L,
                                timeZoneOffset, "hh:mm a"));
            }
            // "#0.######" always prints at least one integer digit and up to six decimals,
            // dropping trailing zeros: 0.25 prints as "0.25" and 3.0 as "3".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            lockViews.detailWindSpeed.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
            // The unit preference holds the enum name, with mm as the default when it is unset.
            // Only the mm branch converts through toMillimeters; the inch branch shows the raw
            // intensity.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                lockViews.precipitationText
                        .setText(decimalFormat.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity()))
                                + " " +
                                context.getString(R.string.unit_mm)
                        );
            } else {
                lockViews.precipitationText
                        .setText(decimalFormat.format(currently.getPrecipIntensity())

                                + " "
                                + context.getString(R.string.unit_in)
                        );
            }

            // In Fahrenheit mode raw values are shown. weatherTemp uses the apparent temperature,
            // and the detail fields use the actual temperature and today's min and max.
            if (isFahrenheit) {
                lockViews.weatherTemp
                        .setText(Math.round(currently.getApparentTemperature()) + "");
                lockViews.detailTemperatureUnit.setText("f");
                lockViews.detailTemperature.setText("" + Math.round(currently.getTemperature()));
                lockViews.detailTempMin.setText("" + Math.round(today.getTemperatureMin()));
                lockViews.detailTempMax.setText("" + Math.round(today.getTemperatureMax()));
            } else {
                // In Celsius mode every value goes through fahrenheitToCelsius before Math.round,
                // so the text never has a decimal part.
                lockViews.weatherTemp
                        .setText(Math.round(WeatherUtils.fahrenheitToCelsius(
                                currently.getApparentTemperature())) + "");
                lockViews.detailTemperatureUnit.setText("c");
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    lockViews.detailTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    lockViews.detailTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                }
                lockViews.detailTempMin.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                lockViews.detailTempMax.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            }
            // The hourly adapter gets the offset in milliseconds, both flags and this adapter as
            // its last argument.
            HourlyForecastAdapter adapter = new HourlyForecastAdapter(context, hourly, timeZoneOffset,
                    isFahrenheit, is12Hour, null, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                    false);
            lockViews.hourList.setLayoutManager(layoutManager);
            lockViews.hourList.setItemAnimator(new DefaultItemAnimator());
            lockViews.hourList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The day adapter is given the zone name instead of the numeric offset, and null for
            // its last two arguments.
            DayForecastAdapter dayAdapter = new DayForecastAdapter(context, daily, timeZone,
                    isFahrenheit,
                    null, null);
            LinearLayoutManager dayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
                    false);
            lockViews.dayList.setLayoutManager(dayLayoutManager);
            lockViews.dayList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off so that the vertical day list does not take nested
            // scroll gestures itself.
            lockViews.dayList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The 600-pixel minimum height is applied only on API 23 and later.
                lockViews.dayList.setMinimumHeight(600);
            }
            lockViews.dayList.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
            // Before the event reaches the list, the indicator is asked to stop pager
            // interception. Returning the list's own onTouchEvent result means that, when it
            // returns true, the view does not call onTouchEvent a second time.
            lockViews.hourList
                    .setOnTouchListener((v, event) -> {
                        if (indicator != null) {
                            indicator.disallowPagerIntercept();
                        }
                        return lockViews.hourList.onTouchEvent(event);
                    });


        }
    }

    /**
     * Any exception stops binding at that point and is logged. Views already set keep their
     * values, and the rest stay as inflated.
     */
    private void bindHomeViews(View itemView, LockViews lockViews) {
        try {
            // Read once per bind. The clock later re-reads the 12-hour flag by itself in
            // refreshTime.
            boolean isFahrenheit = Boolean.parseBoolean(preferences // Kiêm tra độ f or độ c
                    .getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context)); // kiếm tra xem có ở giờ 12

            lockViews.summaryText = itemView.findViewById(R.id.tv_summary_lock);
            lockViews.temperatureUnitText = itemView.findViewById(R.id.tv_type_temperate_lock);
            lockViews.hourText = itemView.findViewById(R.id.tv_time_hour_lock);
            lockViews.amPmText = itemView.findViewById(R.id.tv_type_time_lock_home);
            lockViews.dateText = itemView.findViewById(R.id.tv_time_day_lock);
            lockViews.temperatureText = itemView.findViewById(R.id.tv_temperature_lock);
            lockViews.tempMaxText = itemView.findViewById(R.id.tv_temperature_max_lock);
            lockViews.tempMinText = itemView.findViewById(R.id.tv_temperature_min_lock);
            lockViews.windSpeedText = itemView.findViewById(R.id.tv_wind_speed);
            lockViews.thumbnailIcon = itemView.findViewById(R.id.iv_thumbnail_weather);
            lockViews.weatherHourList = itemView.findViewById(R.id.rv_hour_weather);
            lockViews.settingsButton = itemView.findViewById(R.id.iv_setting_lock);
            lockViews.cameraButton = itemView.findViewById(R.id.iv_camera_lock);
            lockViews.addressText = itemView.findViewById(R.id.tv_address_lock);
            lockViews.unlockBar = itemView.findViewById(R.id.iv_unlock);

            // Stores page 0's clock views in shared fields so the tick receiver can update them.
            // If page 0 is bound again, the fields point to the newest views.
            timeText = lockViews.hourText;
            amPmText = lockViews.amPmText;
            lockViews.unlockBar.startHintAnimation(); // run animation
            lockViews.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (indicator != null) {
                        indicator.closeLockScreen(); // run open screen home
                    }
                }
            });
            // Returning false lets the unlock bar still handle the event itself after the
            // indicator has been told to stop swipe interception.
            lockViews.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    indicator.disallowSwipeIntercept();
                    return false;
                }
            });
            // The click is forwarded first, and then the settings dialog cached in this page's
            // holder is opened.
            lockViews.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onActionClick(v, true);
                    showRenameDialog(lockViews, v);
                }
            });
            lockViews.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onActionClick(v, true);
                }
            });

            // Without weather, only listeners and clock views are set up. The clock text then
            // first appears at the next minute tick.
            if (weather != null) {
                Currently currently = weather.getCurrently(); // thực tế
                DataDay today = weather.getDaily().getData().get(0); // todays

                int iconId = WeatherUtils.getWeatherIcon(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconId = R.drawable.humidity;
                }
                lockViews.unlockBar.setContentDescription("Gif");
                lockViews.addressText.setText(locationName);
                // The date is formatted from the context alone and is given no forecast offset.
                lockViews.dateText.setText(DateUtils.formatCurrentDate(context));
                lockViews.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context)); // trang thai thoi tiet
                lockViews.thumbnailIcon.setImageResource(iconId);
                // Fills the clock now instead of waiting up to a minute for the next tick. This
                // works because timeText and amPmText were assigned above.
                refreshTime();
                lockViews.windSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
                if (isFahrenheit) {
                    lockViews.temperatureText.setText(Math.round(currently.getTemperature()) + "");
                    lockViews.tempMinText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    lockViews.tempMaxText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    lockViews.temperatureUnitText.setText("f");
                } else {
                    lockViews.temperatureUnitText.setText("c");
                    if (Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        lockViews.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        lockViews.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    lockViews.tempMinText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(
                            today.getTemperatureMin()))));
                    lockViews.tempMaxText.setText(String.valueOf(Math.round(WeatherUtils
                            .fahrenheitToCelsius(today.getTemperatureMax()))));
                }

                // Page 0's hourly strip is set up the same way as page 1's hour list, with the
                // same adapter arguments.
                ArrayList<DataHour> hourly = weather.getHourly().getData();
                HourlyForecastAdapter adapter = new HourlyForecastAdapter(context, hourly, timeZoneOffset,
                        isFahrenheit, is12Hour, null, this);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                        false);
                lockViews.weatherHourList.setLayoutManager(layoutManager);
                lockViews.weatherHourList.setItemAnimator(new DefaultItemAnimator());
                lockViews.weatherHourList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Builds the dialog once per page holder. On every open it re-reads the stored preferences
     * into the toggles and replaces the Done listener.
     */
    private void showRenameDialog(LockViews lockViews, View v) {
        if (lockViews.renameDialog == null) {
            lockViews.renameDialog = new Dialog(context);
            // A transparent window background means only the inflated layout's own background
            // shows.
            lockViews.renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_rename, null);
            // requestFeature must come before setContentView; calling it after the content is set
            // throws AndroidRuntimeException.
            lockViews.renameDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The context is a Service, which has no activity window, so the dialog is given a
            // system window type; from Android 8 apps may only use TYPE_APPLICATION_OVERLAY.
            lockViews.renameDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            lockViews.renameDialog.setContentView(view);
            lockViews.renameDialog.setCancelable(true);
            WeatherUtils.resizeDialogView(context, view, 90, -1);
        }
        // The dialog is reused, so these lookups return the same toggles each time. Their checked
        // state is reset from preferences just below.
        ToggleButton lockScreenToggle = lockViews.renameDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton notifiScreenToggle = lockViews.renameDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView doneButton = lockViews.renameDialog.findViewById(R.id.tvDoneLock);
        // The notification flag is stored as the string "true"/"false" and the lock screen flag as
        // a boolean. The Done handler writes each one back in the same form.
        boolean isNotification = Boolean.parseBoolean(preferences
                .getStringKey("KEY_NOTIFICATION", context));
        boolean isLockScreen = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
        notifiScreenToggle.setChecked(isNotification);
        lockScreenToggle.setChecked(isLockScreen);
        // With notifications disabled, the notification toggle cannot be tapped and keeps showing
        // the stored value.
        if (permissionChecker.areNotificationsEnabled()) {
            notifiScreenToggle.setClickable(true);
        } else {
            notifiScreenToggle.setClickable(false);
        }
        // Order on Done: forward the click, dismiss, send the unlock broadcast, then save the
        // notification choice. That choice is saved only if notifications are enabled; otherwise a
        // toast is shown and the stored value stays as it was.
        doneButton.setOnClickListener(view -> {
            actionHandler.onActionClick(view, false);
            lockViews.renameDialog.dismiss();
            sendUnlockBroadcast();
            if (permissionChecker.areNotificationsEnabled()) {
                if (notifiScreenToggle.isChecked()) {
                    NotificationScheduler.scheduleDailyAlarms(context); // start notification
                    preferences.saveStringSPR("KEY_NOTIFICATION", "true", context);
                } else {
                    NotificationScheduler.cancelAlarms(context); // cancel notification
                    preferences.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }
            } else {
                Toast.makeText(context, R.string.txt_enable_notification,
                        Toast.LENGTH_LONG).show();
            }
            // Only an unchecked toggle is acted on. It saves false, stops the lock service and
            // closes the screen; a checked toggle writes nothing.
            if (!lockScreenToggle.isChecked()) {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                indicator.closeLockScreen();
            }
        });
        lockViews.renameDialog.show();
    }

    private void stopLockService() {
        // Stops ServiceLockScreen through an explicit intent built from the same context.
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // Sends a broadcast with the unlock action string, without setting a package or component.
        context.sendBroadcast(new Intent("com.weather.local.forecast.channel.unlock"));
    }

    /**
     * Runs on every minute tick and once from bindHomeViews. It re-reads the 12-hour flag each
     * time and uses device time with no forecast offset: at 21:07, 24-hour mode shows "21:07" with
     * an empty marker, and 12-hour mode shows "09:07" with the locale's PM marker.
     */
    public void refreshTime() {
        if (timeText != null && amPmText != null) {
            try {
                if (!Boolean.parseBoolean(preferences
                        .getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    timeText.setText(UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "HH:mm"));
                    amPmText.setText("");
                } else {
                    String homeTime = UtilsLib.getDateTime(System.currentTimeMillis(),
                            "hh:mm");
                    String homeAMPM = UtilsLib.getDateTime(System.currentTimeMillis()
                            , "a");
                    timeText.setText(homeTime);
                    amPmText.setText(homeAMPM);
                }
            } catch (Exception e) {
                // A formatting error is logged and leaves the clock text as it was.
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods. The constructor takes an instance and stores it in pagerListener.
     */
    public interface PagerListener {
    }
}
