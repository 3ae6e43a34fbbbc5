/*
 * Builds and shows a floating weather card over other apps, filled from the stored forecast of the
 * first saved address. show inflates the layout, binds views with ButterKnife and creates a
 * non-cancelable overlay Dialog. It then calls refreshContent, which sizes the card and writes the
 * place, local time, temperatures, wind and rain chance; if that fails, the dialog is dropped and
 * nothing appears. Callers may then pass a banner to showAd, which grows the background, and
 * should call unbindViews after dismissal. Four click handlers close the card, and two of them
 * also open the main screen.
 */
package com.weather.local.forecast.channel.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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

import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.util.HtmlBuilder;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.DataDay;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.service.LockScreen;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.DateUtils;
import com.weather.local.forecast.channel.helper.IconUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.weather.customview.TextViewIos;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    /**
     * Taps on the background since this instance was made; the second tap opens the app.
     */
    int closeClickCount;
    private Context context;
    private Dialog dialog;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Card width in dp, applied by applyLayoutSizes. The content and background heights below are
     * also in dp and are converted to pixels on use.
     */
    final int cardWidthDp = 326;

    /**
     * TurnOffFeature hien thi
     */
    final int heightWithFeatureDp = 285;

    /**
     * TurnOffFeature khong hien thi
     */
    final int heightWithoutFeatureDp = 255;

    final int compactHeightDp = 160;

    final int regularHeightDp = 180;

    /**
     * Chieu cao cua quang cao
     */
    final int adHeightDp = 103;

    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.tv_address_name)
    TextView tvAddressName;

    @BindView(R.id.tvDate)
    TextView tvDate;

    @BindView(R.id.tvHour)
    TextView tvHour;

    @BindView(R.id.tvHourType)
    TextView tvHourType;

    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;

    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;

    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;

    @BindView(R.id.tvSummary)
    TextView tvSummary;

    @BindView(R.id.tvWind)
    TextView tvWind;

    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;

    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;

    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;

    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;

    private Unbinder unbinder;

    /**
     * Offset from UTC in milliseconds, used to format the shown date and clock; refreshContent
     * sets it from a time zone on each call.
     */
    private int utcOffsetMillis = 0;

    public boolean isDialogShowing() {
        // A dialog object that exists but is hidden counts as not showing.
        return dialog != null && dialog.isShowing();
    }

    public WeatherNewsDialog() {
        closeClickCount = 0;
    }

    /**
     * Must run before showAd or unbindViews, since it binds the views. The listener is called on
     * every dismiss, including those from the buttons.
     */
    public void show(Context context, DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;

            // Inflated without a parent because the dialog supplies the window and sizes it below.
            View subView = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);

            // Binding fills every @BindView field and wires the @OnClick methods; every later
            // field use depends on this having run.
            unbinder = ButterKnife.bind(this, subView);

            HtmlBuilder htmlBuilder = new HtmlBuilder();

            // The settings line is built as HTML: the description in white, a space, then the
            // underlined link text in a blue tone.
            htmlBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close()
                    .append(" ");

            int colorSettings = Color.parseColor("#42A8D0");

            htmlBuilder.u().font().color(colorSettings).text(context.getString(R.string.lbl_app_settings)).close();

            // From Android 7 the flag form of fromHtml is used, because the one-argument form is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }

            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //Tranparent
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so back presses and outside taps leave the card open, and only the
            // button handlers close it.
            dialog.setCancelable(false);
            dialog.setContentView(subView);

            // TYPE_SYSTEM_ALERT lets the window appear without an activity token, as needed when
            // the dialog is shown from a Service context; from Android 8 apps may only use
            // TYPE_APPLICATION_OVERLAY.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            dialog.setOnDismissListener(listener);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copying the current attributes keeps the overlay type just set. Only size and
            // gravity change: full width, content height and centered.
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);

            // Filling runs before show, so a card with no usable data never appears.
            refreshContent();

            // A failed refresh has dropped the dialog, so nothing is shown or counted.
            if (dialog == null) {
                return;
            }

            dialog.show();

            // The hint row is toggled after showing; applyLayoutSizes picked the content height
            // with the same check during refreshContent.
            if (WeatherNewsUtils.canShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // Both records are updated only when the card was actually shown, after the hint row
            // was set from the earlier state.
            WeatherNewsUtils.increaseCountTurnOffDescription(this.context);

            WeatherNewsUtils.markWeatherNewsShownToday(this.context);

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public void unbindViews() {
        // Does nothing if show never reached binding. Otherwise it clears the bound fields, after
        // which the views must not be touched.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public void showAd(AdView adView) {
        // A null view, as when ads are off, leaves the card unchanged. Otherwise the background
        // grows by adHeightDp: 285 + 103 = 388 dp with the hint row, 255 + 103 = 358 dp without
        // it.
        if (adView != null) {
            AdUtils.showBannerAd(llAdsWeatherNews, adView);
            resizeBackground(adHeightDp);
        }
    }

    public void resizeBackground(int height) {
        // height is extra dp added to the base content height. The background must sit in a
        // FrameLayout, or this cast fails.
        FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();

        int heightDp;

        if (!WeatherNewsUtils.canShowTurnOffDescription(context)) {
            //Khong hien thi tag
            heightDp = heightWithoutFeatureDp;
        } else {
            heightDp = heightWithFeatureDp;
        }

        backgroundParams.height = UtilsLib.convertDPtoPixel(context, heightDp + height);

        ivBackgroundWeatherNews.setLayoutParams(backgroundParams);
    }

    private void applyLayoutSizes() {
        int heightDp;
        // Sets the content block to 285 or 255 dp, depending on the hint row, and the card to 326
        // dp wide; both views must sit in RelativeLayouts for these casts.
        if (WeatherNewsUtils.canShowTurnOffDescription(context)) {
            heightDp = heightWithFeatureDp;
        } else {
            heightDp = heightWithoutFeatureDp;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, heightDp);
        llContentNews.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        cardLayoutParams.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
        containerWeatherNews.setLayoutParams(cardLayoutParams);
    }

    public void refreshContent() {
        // The card stays hidden until the forecast, its current conditions and the first daily
        // entry have all been read, so partial data is never shown.
        containerWeatherNews.setVisibility(View.GONE);

        applyLayoutSizes();

        List<Address> addressList = ApplicationModules.getAddressList(context);

        if (addressList != null && !addressList.isEmpty()) {
            // A missing forecast or an empty daily list throws in the lines below and lands in the
            // catch, which dismisses the dialog.
            try {

                //Lay dia diem hien tai
                address = addressList.get(0);

                //Du lieu thoi tiet theo lat lng
                String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

                //Lay du lieu theo vi tri hien tai
                weatherEntity = ApplicationModules.getInstants().getWeatherData(context, key);

                //Du lieu hien tai
                currently = weatherEntity.getCurrently();

                //Du lieu max min trong ngay
                DataDay dailyData = (DataDay) weatherEntity.getDaily().getData().get(0);

                containerWeatherNews.setVisibility(View.VISIBLE);

                try {
                    // The forecast's hour offset string becomes milliseconds: for example, "5.5"
                    // gives 19800000. An unparsable value leaves the old one, and the time-zone
                    // branches below then set the value used.
                    utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException ignored) {
                }

                //Neu address la current Address
                if (address.isCurrentAddress) {
                    // For the device's own location the device zone is used: its raw offset, plus
                    // DST savings when now falls in DST. For example, a raw -18000000 with one
                    // hour of DST gives -14400000.
                    int ofset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        ofset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (utcOffsetMillis != ofset) {
                        utcOffsetMillis = ofset;
                    }
                } else {
                    //Neu address khong phai la currentAddress
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    // Otherwise the forecast's time zone ID decides, and Java maps an unknown ID
                    // to GMT, which gives 0.
                    int ofset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        ofset += timeZone.getDSTSavings();
                    }
                    if (utcOffsetMillis != ofset) {
                        utcOffsetMillis = ofset;
                    }
                }

                // The small icon comes from the icon code, but any summary containing "Humid"
                // shows the humidity drawable instead; the background always follows the icon
                // code.
                int drawableId = WeatherUtils.getWeatherIcon(currently.getIcon());

                if (currently.getSummary().contains("Humid")) {
                    drawableId = R.drawable.humidity;
                }

                ivBackgroundWeatherNews.setImageResource(IconUtils.getBackgroundResource(currently.getIcon()));

                ivSummary.setImageResource(drawableId);

                tvDate.setText(DateUtils.formatDateWithDay(context, utcOffsetMillis));

                //"HH:mm"
                tvHour.setText(DateUtils.formatNow(utcOffsetMillis, "HH:mm"));
                // 24-hour time leaves the AM/PM label empty. The 12-hour setting overwrites both
                // fields: for example, 14:05 shows as 02:05 plus PM in an English locale.
                tvHourType.setText("");

                if (WeatherUtils.is12HourFormat(context)) {
                    //"hh:mm"
                    tvHour.setText(DateUtils.formatNow(utcOffsetMillis, "hh:mm"));
                    tvHourType.setText(DateUtils.formatNow(utcOffsetMillis, "a"));
                }

                //Mo ta thoi tiet
                tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                //Dia chi dang o
                tvAddressName.setText(address.getFormatted_address());
                // Temperatures are read as Fahrenheit. For F they are shown rounded as they are
                // (77.4 gives 77); for C they are converted before rounding.
                if (WeatherUtils.isFahrenheit(context)) {
                    //Diplay temperature
                    tvTemperature.setText("" + Math.round(currently.getTemperature()));
                    //Set min temperature
                    tvMinTemperature.setText("" + Math.round(dailyData.getTemperatureMin()));
                    //Set max temperature
                    tvMaxTemperature.setText("" + Math.round(dailyData.getTemperatureMax()));
                    //Set type temperature
                    tvTypeTemperature.setText("F");
                } else {
                    //Diplay temperature
                    tvTemperature.setText(WeatherUtils.formatTemperature(
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))
                    ));
                    //Set min temperature
                    tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMin())));
                    //Set max temperature
                    tvMaxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMax())));
                    //Set type temperature
                    tvTypeTemperature.setText("C");
                }

                // Wind reads as the formatted speed, a comma, then the direction text.
                String wind = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
                wind += ", " + WeatherUtils.getWindDirection(currently.getWindBearing(), context);

                tvWind.setText(wind);

                // Rain text is an optional "(type)" followed by the chance as a whole percent. A
                // type name T and "0.5" give "(T) 50%"; an empty type gives "50%" after trim; a
                // null chance counts as 0.
                StringBuilder stringBuilder = new StringBuilder();
                if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                    stringBuilder.append("(");
                    stringBuilder.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                    stringBuilder.append(")");
                }

                //Hien thi % mua
                try {
                    stringBuilder.append(" ");
                    String precipProbability = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
                    // The fraction is scaled to a percent and truncated, not rounded.
                    float percentageRain = Float.parseFloat(precipProbability) * 100;
                    stringBuilder.append((int) percentageRain);
                } catch (NumberFormatException ignored) {
                    // An unparsable chance shows as a 0 percent.
                    stringBuilder.append(" 0");
                }

                stringBuilder.append("%");

                tvRainProbability.setText(stringBuilder.toString().trim());

            } catch (Exception e) {
                // Any failure while reading or writing drops the dialog, and show checks for that
                // before displaying.
                dismissDialog();

                e.printStackTrace();
            }
        } else {
            dismissDialog();
        }
    }

    private void stopLockScreen() {
        // Stops the LockScreen service only while it runs; a failure to stop is logged and
        // ignored.
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissDialog() {

        // dialog is nulled even before it is shown, so show() leaves it hidden, and
        // isDialogShowing() reports false after a dismiss.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainActivity() {
        // Clears the lock screen first, then starts MainActivity only when
        // BaseApplication.getEnabled() is false. NEW_TASK is required because context may be a
        // Service rather than an activity.
        stopLockScreen();

        if (!BaseApplication.getEnabled()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The first tap only counts; from the second tap on, the app opens and the card closes.
        closeClickCount++;
        if (closeClickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // Closes the card, then starts MainActivity with the extra OPEN_APP_SETTINGS set to the
        // same string, under the same getEnabled() check as openMainActivity.
        stopLockScreen();
        dismissDialog();

        if (!BaseApplication.getEnabled()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Only closes the card; the dismiss listener given to show still runs.
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // Unlike a background tap, this opens the app on the first press.
        openMainActivity();
        dismissDialog();
    }
}
