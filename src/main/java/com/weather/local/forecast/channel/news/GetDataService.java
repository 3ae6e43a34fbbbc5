/*
 * Shows the weather news card once per start for the first saved address. onCreate uses cached
 * weather for that address's "lat,lng" key when it is under 15 minutes old, or else asks
 * WeatherRequestManager for new data. Both paths end in onWeatherResult, which saves the entity,
 * calls WeatherUtils.startLockScreen and opens a WeatherNewsDialog with this service as its
 * dismiss listener. A banner ad loads alongside, trying up to three ad unit IDs, and is handed to
 * the dialog whenever both exist. The service stops on a missing address, a failed request or
 * parse, or dismissal.
 */
package com.weather.local.forecast.channel.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.JsonUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherCallback {
    private WeatherRequestManager weatherFetcher;
    private Address address;
    private WeatherEntity cachedWeather;
    private Context context;
    /**
     * Failures so far in the current ad retry chain: 0 means the first ID is in use, 1 and 2 the
     * retry IDs; it resets to 0 after a load or after the last failure.
     */
    private int adRetryCount = 0;
    /**
     * Null until a result is shown and again after dismissal; used to avoid opening a second card
     * while one is up.
     */
    private WeatherNewsDialog newsDialog;
    /**
     * Replaced by every loadAdBanner call that passes its checks; stays null when ads are off or
     * there is no network.
     */
    private AdView adView;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Only the first address in the saved list is used; a null or empty list ends the service
        // at once.
        List<Address> list = ApplicationModules.getAddressList(this.context);
        if (list == null || list.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            this.address = list.get(0);
            // Weather is stored under a "lat,lng" string key: for example, 21.03 and 105.85 give
            // "21.03,105.85". onWeatherResult saves under the same form.
            String latLng = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
            this.cachedWeather = ApplicationModules.getInstants().getWeatherData(this.context, latLng);
            // 900000 ms is 15 minutes. Missing data, or data whose update time is older than that,
            // triggers a network request with this service as the callback.
            if (this.cachedWeather == null || System.currentTimeMillis() - this.cachedWeather.getUpdatedTime() > 900000) {
                this.weatherFetcher = new WeatherRequestManager(RequestType.WEATHER_REQUEST, this);
                this.weatherFetcher.getWeatherData(this.address.getGeometry().getLocation().getLat(), this.address.getGeometry().getLocation().getLng(), 0L);
            } else {
                // Fresh cached data is turned back into JSON and fed through onWeatherResult, so
                // both paths share parsing, saving and display. The cached entry keeps its own
                // time when it is saved again.
                onWeatherResult(RequestType.WEATHER_REQUEST, new Gson().toJsonTree(this.cachedWeather).toString(), "");
            }
        } catch (Exception ex) {
            // A failure here, such as a missing geometry, stops the service before the ad load
            // starts.
            ex.printStackTrace();
            stopSelf();
            return;
        }
        // The ad load starts after the weather path. showWeatherNews passes whatever adView holds
        // at that moment, and a view created while the dialog shows is handed to it then.
        loadAdBanner(getString(R.string.banner_medium_ad_weather_news_retry_0));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing while a card is already on screen. Otherwise it creates a fresh dialog and
     * passes the current adView, which is still null if no banner has been created.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        if (this.newsDialog != null && this.newsDialog.isDialogShowing()) {
            return;
        }
        this.newsDialog = new WeatherNewsDialog();
        this.newsDialog.show(this.context, this);
        this.newsDialog.showAd(this.adView);
    }

    /**
     * Creates a new banner for adsId only when ads are enabled and the network is up; otherwise
     * adView keeps its previous value. A failed load hides the view. While fewer than two retries
     * have been made, it also removes the view and calls this method again with the next ID.
     */
    private void loadAdBanner(String adsId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(this.context)) {
            this.adView = AdUtils.createLargeBannerAd(this.context, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (GetDataService.this.adView != null) {
                        GetDataService.this.adView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\nretryadsnews: " + GetDataService.this.adRetryCount + "\n---");
                    // Trace from a first failure: the count goes from 0 to 1 and retry_1 is
                    // loaded. Its failure moves the count from 1 to 2 and loads retry_2. A third
                    // failure finds 2, skips retrying and resets the count to 0.
                    if (GetDataService.this.adRetryCount < 2) {
                        // The failed view is taken out of whatever layout holds it before a new
                        // view replaces it.
                        if (!(GetDataService.this.adView == null || GetDataService.this.adView.getParent() == null)) {
                            ((ViewGroup) GetDataService.this.adView.getParent()).removeView(GetDataService.this.adView);
                        }
                        GetDataService.this.adRetryCount = GetDataService.this.adRetryCount + 1;
                        if (GetDataService.this.adRetryCount == 1) {
                            GetDataService.this.loadAdBanner(GetDataService.this.getString(R.string.banner_medium_ad_weather_news_retry_1));
                            return;
                        } else if (GetDataService.this.adRetryCount == 2) {
                            GetDataService.this.loadAdBanner(GetDataService.this.getString(R.string.banner_medium_ad_weather_news_retry_2));
                            return;
                        } else {
                            return;
                        }
                    }
                    GetDataService.this.adRetryCount = 0;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success ends the chain and makes the current view visible.
                    GetDataService.this.adRetryCount = 0;
                    if (GetDataService.this.adView != null) {
                        GetDataService.this.adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // If the card is already up, the new view is given to it straight away; otherwise
            // showWeatherNews hands it over when the card opens.
            if (this.newsDialog != null && this.newsDialog.isDialogShowing()) {
                this.newsDialog.showAd(this.adView);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Called for every dismissal of the card; views are unbound before the reference is
        // dropped, then the service stops.
        if (this.newsDialog != null) {
            this.newsDialog.unbindViews();
            this.newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public void onWeatherResult(RequestType requestType, String result, String tag) {
        // Results of other request types, and null or empty bodies, are ignored without stopping
        // the service.
        if (this.context != null && requestType.equals(RequestType.WEATHER_REQUEST) && result != null && !result.isEmpty()) {
            try {
                WeatherEntity weatherEntity = JsonUtils.fromJson(result, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(this.address.getFormatted_address());
                    // A fetched forecast carries no time and is set to now, so the 15-minute
                    // freshness check in onCreate counts from this save.
                    if (weatherEntity.getUpdatedTime() == 0L) {
                        weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    }
                    if (this.address != null) {
                        // Saved under the same "lat,lng" key that onCreate reads, so a start
                        // within the next 15 minutes reuses this copy.
                        ApplicationModules.getInstants().saveWeatherData(this.context, this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng(), weatherEntity);
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            GetDataService.this.startScreenLock();
                        }
                    }).run();
                }
                // The card is shown after saving because the dialog's refreshContent reads the
                // weather back from the store, not from this entity.
                showWeatherNews();
            } catch (Exception ex) {
                // Any failure in parsing, saving or showing stops the service.
                ex.printStackTrace();
                stopSelf();
            }
        }
    }

    private void startScreenLock() {
        WeatherUtils.startLockScreen(this.context);
    }

    @Override
    public void onWeatherError(RequestType requestType, int responseCode, String message) {
        // A failed request ends the service with no card.
        stopSelf();
    }
}
