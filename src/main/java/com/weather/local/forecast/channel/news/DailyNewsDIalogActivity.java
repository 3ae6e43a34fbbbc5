/*
 * Shows a daily weather card as an overlay window above a tinted full-screen activity. onCreate
 * leaves at once when BaseApplication.getEnabled() is true. Otherwise it inflates the card, adds
 * it to the WindowManager when overlay drawing is allowed, and fills it through updateContent from
 * weather for the first saved address. If the dialog is still open after that, onCreate records
 * the showing through WeatherNewsUtils and starts a banner ad chain of up to three ad ids. The
 * window is not tied to the activity, so finish and onDestroy both remove newsView through the
 * shared windowManager field. Closing happens on a background touch, the got-it button, or a
 * second tap on the content. The more button and that second tap first open MainActivity.
 */
package com.weather.local.forecast.channel.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.util.HtmlBuilder;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.IconUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.LockScreen;
import com.weather.local.forecast.channel.weather.customview.TextViewIos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {

    /**
     * Set to this in onCreate before any helper needs it. updateContent, loadAd and resizeLayouts
     * all pass it on.
     */
    private Context context;

    private WeatherEntity weatherEntity;
    private Currently currently;
    private Address address;
    private Unbinder unbinder;
    private AdView adView;
    /**
     * Decided once in onCreate; when false the card is never added, and only the tinted background
     * appears.
     */
    boolean canDrawOverlays;
    WindowManager windowManager;
    View newsView;
    View backgroundView;
    private static ArrayList<Activity> activityStack = new ArrayList<>();

    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    /**
     * Milliseconds passed to DateUtils for the date and clock texts; updateContent replaces it on
     * each call.
     */
    private int timeZoneOffset = 0;
    /**
     * Card width in dp, turned into pixels in resizeLayouts.
     */
    final int cardWidthDp = 326;
    /**
     * Content height in dp: 285 when the turn-off description may show and 255 when it may not,
     * chosen in resizeLayouts.
     */
    final int contentHeightDp = 285;
    final int contentHeightNoDescriptionDp = 255;
    final int closedHeightDp = 160;
    final int openHeightDp = 180;
    final int smallHeightDp = 103;
    /**
     * Taps on the content area; it is never reset, so the second tap in this dialog's life opens
     * the app.
     */
    int clickCount = 0;
    /**
     * Number of retries made so far, from 0 to 2. It goes back to 0 on a loaded ad or after the
     * last retry fails.
     */
    private int adRetryCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + BaseApplication.getEnabled());

        // finish() can run this early because both of its steps catch the errors raised while
        // windowManager and backgroundView are still null.
        if (BaseApplication.getEnabled()) {
            finish();
            return;
        }

        // The activity's own content is this full-screen tint. Any touch on it, including touches
        // that pass outside the card, finishes the dialog.
        backgroundView = new View(this);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
        setContentView(backgroundView);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = this;
        // Inflated without a parent, because the card goes into the WindowManager, not the
        // activity layout; ButterKnife therefore binds against newsView.
        newsView = layoutInflater.inflate(R.layout.view_weather_news, null);
        unbinder = ButterKnife.bind(this, newsView);

        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the wrap-content card reach the
        // background view that closes the dialog. SHOW_WHEN_LOCKED keeps the card visible over the
        // lock screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        // Before Android M there is no runtime overlay check, so drawing is taken as allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlays = true;
        }

        if (canDrawOverlays) {
            windowManager.addView(newsView, layoutParams);
        }

        updateContent();
        // A failed update has already finished the dialog, so nothing more is set up or counted.
        if (isFinishing()) {
            return;
        }
        // Builds white description text followed by underlined link text in a fixed blue, as HTML
        // for the settings link view.
        HtmlBuilder builder = new HtmlBuilder();
        builder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
        builder.u().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();

        // The flag-taking Html.fromHtml overload exists only from Android N; 0 requests legacy
        // parsing.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)) {
            tvLinkToAppSettings.setText(Html.fromHtml(builder.toString(), 0));
        } else {
            tvLinkToAppSettings.setText(Html.fromHtml(builder.toString()));
        }

        // Checked before increaseCountTurnOffDescription below, so the decision reflects earlier showings
        // only.
        if (WeatherNewsUtils.canShowTurnOffDescription(context)) {
            llTurnOffFeature.setVisibility(View.VISIBLE);
        } else {
            llTurnOffFeature.setVisibility(View.GONE);
        }
        // Runs after the visibility check above and after resizeLayouts, so both use the same
        // count from earlier showings.
        WeatherNewsUtils.increaseCountTurnOffDescription(context);
        WeatherNewsUtils.markWeatherNewsShownToday(context);
        // Starts with the retry_0 id; failures move on to retry_1 and then retry_2.
        loadAd(getString(R.string.banner_medium_ad_weather_news_retry_0));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned before binding.
        if (unbinder != null) {
            unbinder.unbind();
        }

        // must remove view to prevent memory leak
        try{
            // Fails when finish already removed the view or it was never added; the exception is
            // only printed.
            windowManager.removeView(newsView);
            windowManager.removeViewImmediate(newsView);
            newsView = null;
        } catch(Exception e){
            try {
                e.printStackTrace();
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Loads the banner ad, retrying with the next ad id on failure (up to two retries)
    private void loadAd(final String adId){
        // With ads off or no network, nothing loads and the ad container stays empty.
        if(FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(context)){
            adView = AdUtils.createLargeBannerAd(context, adId, new AdListener(){

                // Hides and detaches the failed view, then tries the next id. Trace: fail on
                // retry_0, count 1, load retry_1; fail, count 2, load retry_2; fail again, 2 is
                // not below 2, so the count resets and loading stops after three attempts.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (DailyNewsDIalogActivity.this.adView != null) DailyNewsDIalogActivity.this.adView.setVisibility(View.GONE);
                    DebugLog.loge("\n---\n" + "adsId: "+ adId +
                            "\n" + "retryadsnews: "+ adRetryCount +"\n" + "---");
                    if (adRetryCount < 2) {
                        if (adView != null && adView.getParent() != null)
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            DailyNewsDIalogActivity.this.loadAd(DailyNewsDIalogActivity.this.getString(R.string.banner_medium_ad_weather_news_retry_1));
                        } else if (adRetryCount == 2){
                            DailyNewsDIalogActivity.this.loadAd(DailyNewsDIalogActivity.this.getString(R.string.banner_medium_ad_weather_news_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success at any step restarts the retry count.
                    adRetryCount = 0;
                    if (DailyNewsDIalogActivity.this.adView != null) DailyNewsDIalogActivity.this.adView.setVisibility(View.VISIBLE);

                }
            });
            // Each attempt builds a new AdView and places it in llAdsWeatherNews; a failed one was
            // detached first.
            AdUtils.showBannerAd(llAdsWeatherNews, adView);
        }
    }

    /**
     * Uses the same turn-off description check as onCreate, so the content height matches whether
     * that row is visible.
     */
    private void resizeLayouts() {
        int heightDp = !WeatherNewsUtils.canShowTurnOffDescription(context) ? contentHeightNoDescriptionDp : contentHeightDp;
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        contentLayoutParams.height = UtilsLib.convertDPtoPixel(context, heightDp);
        llContentNews.setLayoutParams(contentLayoutParams);

        RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        cardLayoutParams.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
        containerWeatherNews.setLayoutParams(cardLayoutParams);
    }

    /**
     * Fills the card from the first saved address. On a missing list or any error it finishes the
     * dialog, and onCreate then checks isFinishing() to stop.
     */
    public void updateContent() {
        // Hidden until the weather data has been read, so a failed lookup never shows an empty
        // card.
        containerWeatherNews.setVisibility(View.GONE);
        resizeLayouts();

        List<Address> addressList = ApplicationModules.getAddressList(context);

        // No saved address means nothing to show, so the dialog closes.
        if ((addressList == null|| addressList.isEmpty())) {
            finish();
            return;
        }

        try {
            // Only the first saved address is used.
            address = addressList.get(0);

            // Builds a "lat,lng" key; a null geometry throws here and the outer catch finishes the
            // dialog.
            String latAndlong = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, latAndlong);
            currently = weatherEntity.getCurrently();
            // Today's entry; an empty daily list throws and closes the dialog.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            int icon;
            containerWeatherNews.setVisibility(View.VISIBLE);

            //construct the timezone offset
            try {
                // Offset is hours as text, e.g. "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                // Non-numeric text keeps the previous value.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ex) {}

            // Each branch ends with timeZoneOffset equal to the chosen zone's offset right now:
            // raw offset plus DST savings when daylight time is in effect. Example: +1 h raw with
            // 1 h DST gives 7,200,000 ms. The current address uses the device zone.
            if (address.isCurrentAddress) {
                TimeZone tz = TimeZone.getDefault();
                int millis = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    millis += tz.getDSTSavings();
                }

                if (timeZoneOffset != millis) {
                    timeZoneOffset = millis;
                }
            } else {
                // For a saved place, the forecast's zone id is used; Java returns GMT for an
                // unknown id.
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int millis = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    millis += tz.getDSTSavings();
                }

                if (timeZoneOffset != millis) {
                    timeZoneOffset = millis;
                }
            }


            // The icon follows the weather icon code, except that summaries containing "Humid"
            // (case-sensitive) use the humidity drawable.
            icon = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(IconUtils.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(icon);
            // The clock shows 24-hour "HH:mm" by default.
            tvDate.setText(DateUtils.formatWithPreferences(context, timeZoneOffset));
            tvHour.setText(DateUtils.formatNow(timeZoneOffset, "HH:mm"));
            // Empty unless 12-hour format is set; then the hour is rewritten as "hh:mm" and the
            // AM/PM marker goes here.
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateUtils.formatNow(timeZoneOffset, "hh:mm"));
                tvHourType.setText(DateUtils.formatNow(timeZoneOffset, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary() , context));
            tvAddressName.setText(address.getFormatted_address());
            // Source temperatures are shown unchanged for F and passed through fahrenheitToCelsius for C, so
            // they are taken as Fahrenheit.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin())+"");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax())+"");
                tvTypeTemperature.setText("F");
            } else {
                // Only the current temperature goes through formatTemperature; min and max are
                // plain rounded numbers.
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))+"");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))+"");
                tvTypeTemperature.setText("C");
            }
            // Wind text is "speed, direction", with both parts formatted by WeatherUtils for the
            // Context.
            String windSpeedUnit = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            String windSpeed = windSpeedUnit + ", " + windDirection;
            tvWind.setText(windSpeed);

            // Builds "(type) NN%". The type part appears only when a precipitation type is
            // present, and trim removes the leading space when it is absent.
            StringBuilder stringBuilder = new StringBuilder();

            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                stringBuilder.append(")");
            }
            try {
                // A null probability counts as "0", which gives "0%".
                String precip = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
                stringBuilder.append(" ");
                // The float cast truncates: "0.299" × 100 is about 29.9, shown as 29. Unparsable
                // text falls back to " 0".
                stringBuilder.append((int)(Float.parseFloat(precip)*100));
            } catch (NumberFormatException e) {
                stringBuilder.append(" 0");
            }
            stringBuilder.append("%");
            tvRainProbability.setText(stringBuilder.toString().trim());

        } catch (Exception e) {
            // Any failure while filling the card closes the dialog; the stack trace is printed
            // after finish.
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Every exit path goes through here so the overlay window, which outlives the activity
     * otherwise, is taken off screen before the activity finishes.
     */
    @Override
    public void finish() {
        try{
            windowManager.removeView(newsView);
            windowManager.removeViewImmediate(newsView);
            newsView = null;
        } catch(Exception e){
            e.printStackTrace();
        }

        // Clears the tint while the activity closes; the try covers the early exit in onCreate,
        // when backgroundView is still null.
        try{
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch(Exception e){
            e.printStackTrace();
        }

        // Runs even when both removal steps above failed, so the activity always finishes.
        super.finish();
        Log.d("CheckAct", "finish");
    }

    /**
     * Stops the LockScreen service before the app opens; a failure is only printed.
     */
    private void stopLockScreenService() {
        try {
            Intent intent = new Intent(context, LockScreen.class);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMainActivity() {
        stopLockScreenService();
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start from this context; CLEAR_TOP brings an existing MainActivity
        // forward and clears activities above it.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);

        finish();
    }

    /**
     * The first tap is ignored; the second opens the app.
     */
    @OnClick(R.id.ll_content_news)
    void onClickContainer() {
        clickCount++;
        if (clickCount >= 2) {
            openMainActivity();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
    }

    /**
     * Closes the dialog without opening the app.
     */
    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        finish();
    }

    /**
     * Opens the app at once, without the double tap the content area needs.
     */
    @OnClick(R.id.iv_btn_more)
    void onMoreDetails() {
        openMainActivity();
    }
}
