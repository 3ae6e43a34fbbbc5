/*
 * Shows a weather radar map for one place in a WebView and lets the user switch its overlay layer.
 * onCreate reads the saved radar type and the place from the intent, starts a RadarPresenter with
 * this activity as its view, loads a banner ad, and loads the radar page with the coordinates and
 * overlay in its query string. Later changes do not reload the page: setLocation and
 * changeOverlayLayer run JavaScript against the page's W object to move the map and switch the
 * overlay and its metric. A drop menu lists the overlay types and reports the choice through
 * onTypeSelected. Each page load is guarded by a 90-second timeout on a shared Handler.
 */
package com.weather.local.forecast.channel.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.activities.BaseActivity;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.radar.RadarUtils;
import com.weather.local.forecast.channel.models.AppSettings;
import com.weather.local.forecast.channel.models.radar.RadarType;
import com.weather.local.forecast.channel.radar.b.RadarDropMenuView;
import com.weather.local.forecast.channel.weather.ObserverRegistry;

public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;

    /**
     * True while the menu view is shown; toggleDropMenu flips it and onTypeSelected clears it.
     */
    private boolean dropMenuOpen = false;
    private RadarDropMenuView radarMenuView;
    /**
     * These stay 0 when the intent has no ADDRESS_NAME extra, and the page is then loaded for
     * position 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String addressName;
    private Context context;

    private RadarPresenter radarPresenter;
    private boolean initialLoadDone = false;
    /**
     * Created lazily by startLoadTimeout or onPageFinished; both the timeout and showPage are
     * posted to it, and onDestroy clears it.
     */
    private Handler timeoutHandler;
    /**
     * Overlay type string; onCreate replaces it with the saved preference and onTypeSelected with
     * the chosen type, and every overlay and metric call is built from it.
     */
    private String radarType = RadarUtils.defaultRadarType;
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // The type must be read before loadRadarPage, because the page URL carries its overlay id
        // and parameters.
        radarType = PreferenceHelper.getRadarType(context);
        // The extras must be read before the presenter and the page are created, since both take
        // the place and its coordinates.
        readIntentExtras();
        radarPresenter = new RadarPresenter(context, addressName, latitude, longitude);
        radarPresenter.attachView(this);
        radarPresenter.start();
        loadAds();
        loadRadarPage();
        // Shows the saved type's title at once; showRadar sets it again when the presenter
        // reports.
        String type = RadarUtils.getRadarTypeTitle(context, radarType);
        tvTypeRadar.setText(type);
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Only the ADDRESS_NAME key is checked; missing coordinates default to 0.0.
        if (extras != null && extras.containsKey("ADDRESS_NAME"))
        {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0.0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0.0);
            // MainActivity's code-888 handling selects this place again when the radar closes.
            setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
        }
    }

    private void toggleDropMenu() {
        // Only opening needs a network connection, because the menu drives the online map; closing
        // is always allowed.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        }
        else {
            hideDropMenu();
        }

    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // A new menu view is built each time the menu opens, and hideDropMenu removes it from
            // the frame.
            radarMenuView = new RadarDropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(radarMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    // region components
    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Does not reload the page: it centres the map on the stored coordinates again and
        // reapplies the current overlay through JavaScript.
        setLocation(latitude, longitude);
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Does nothing; loadAds hides this button anyway.
     */
    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    // endregion

    @Override
    protected void onDestroy() {
        try {
            // Stops the page, drops a pending load timeout and detaches the presenter so that no
            // view callbacks arrive after destruction. Errors are ignored so that
            // super.onDestroy always runs.
            webViewRadar.stopLoading();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            radarPresenter.detachView();
        }catch (Exception ignored){}
        super.onDestroy();
    }

    @Override
    public void showRadar(String address) {
        tvAddressRadar.setText(address);
        // The title comes from the saved preference, not from the radarType field.
        String title = RadarUtils.getRadarTypeTitle(context, PreferenceHelper.getRadarType(context));
        tvTypeRadar.setText(title);
    }

    @Override
    public void showSettings(AppSettings settings) {

    }

    @Override
    public void onTypeSelected(RadarType type) {
        // The flag is cleared here so that the next toggle opens the menu again.
        dropMenuOpen = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();
        radarType = type.type;
        changeOverlayLayer(type.type);
    }

    void changeOverlayLayer(String type) {
        // Builds a call of the form W.store.set('overlay', '<id>') from the type's overlay id and
        // runs it in the loaded page, then sets the metric for the same type.
        StringBuilder sb = new StringBuilder();
        sb.append("W.store.set('overlay', '");
        sb.append(RadarUtils.toOverlayId(type));
        sb.append("')");
        webViewRadar.loadUrl("javascript:" + sb.toString());
        DebugLog.loge("changeLayer\n" + sb.toString());
        changeOverlayMetric(type);
    }

    void changeOverlayMetric(String type) {
        String metric = RadarUtils.getMetricParam(getActivityContext(), type);
        // An empty metric means the type has none to set, so no script runs.
        if (metric.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        sb.append("W.overlays." + RadarUtils.toOverlayId(type) + ".setMetric('");
        sb.append(metric);
        sb.append("')");
        webViewRadar.loadUrl("javascript:" + sb.toString());
        DebugLog.loge("changeMetric:\n" + sb.toString());
    }

    public void setLocation(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            // The coordinates are joined as Java prints doubles, so latitude 21.5 and longitude
            // 105.25 give W.maps.setView([21.5,105.25]).
            String url = "javascript:W.maps.setView([" + latitude + "," + longitude + "])";
            webViewRadar.loadUrl(url);
            // The current overlay is applied again after the map moves.
            changeOverlayLayer(radarType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        // The base address comes from the weather.radar.base system property, with a built-in
        // default. The query adds lat, lng, the overlay id and any parameters specific to the
        // type; for example, coordinates 0.0 and 0.0 give lat=0.0&lng=0.0.
        String url = System.getProperty("weather.radar.base", "https://maps.example") + "/en/radar-mobile?"
                +"lat=" + latitude
                + "&lng=" + longitude
                + "&overlay=" + RadarUtils.toOverlayId(radarType)
                + RadarUtils.getUrlParams(getActivityContext(), radarType);
        // JavaScript must be enabled for the page itself and for the javascript: calls made later.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            // Resumes the WebView; any failure is printed and ignored.
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Shows the load progress as a percentage, so 42 is shown as 42%; any
                    // exception is ignored.
                    tvProgress.setText(String.format("%d%%", progress));
                }
                catch (Exception ignored) {
                }
            }
        });

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start hides the map, shows the progress view and restarts the load
                // timeout. Its finish reveals the map again.
                initialLoadDone = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (timeoutHandler == null) {
                        // The handler may not exist yet if no timeout has been started before this
                        // finish.
                        timeoutHandler = new Handler();
                    }
                    timeoutHandler.removeCallbacks(loadTimeoutRunnable);
                } catch (Exception ignored) {
                }
                // Only the first finish after a page start reveals the map. onPageStarted resets
                // initialLoadDone.
                if (!initialLoadDone) {
                    initialLoadDone = true;
                    // showPage is posted with no delay instead of being called directly, so it
                    // runs on a later pass of the handler's message loop.
                    timeoutHandler.postDelayed(this::showPage, 0);
                }
            }

            private void showPage() {
                // If the progress view is null, the map is not revealed.
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Uses the default WebViewClient handling for the certificate error, which cancels
                // the load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged, and the progress view stays until onPageFinished or
                // the timeout.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

        };
        webViewRadar.setWebViewClient(webViewClient);
    }

    // Stops a page load that has not finished in time and hides the progress view.
    Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the timeout handler when 90 seconds pass without a page finish cancelling
            // it.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    private void startLoadTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing first keeps only one pending timeout, so each page start restarts the full 90 *
        // 1000 = 90,000 ms wait.
        timeoutHandler.removeCallbacks(loadTimeoutRunnable);
        timeoutHandler.postDelayed(loadTimeoutRunnable, 90 * 1000);
    }

    public void loadAds() {
        // The gift button is always hidden, whether or not ads load.
        btnRadarGift.setVisibility(View.GONE);
        // A banner is created only when ads are enabled and a network connection is present;
        // otherwise nothing is added to the ad container.
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            // The banner is stored in the shared ObserverRegistry field, replacing whatever banner
            // was there, and both listeners find it through that field when they fire.
            ObserverRegistry.bannerAdView = AdUtils.createDefaultBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (ObserverRegistry.bannerAdView != null) {
                        ObserverRegistry.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (ObserverRegistry.bannerAdView != null) {
                        ObserverRegistry.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Puts the banner into llAdsRadar; the listener above shows it once it loads or hides
            // it if loading fails.
            AdUtils.showBannerAd(llAdsRadar, ObserverRegistry.bannerAdView);
        }
    }

}
