/*
 * Runs the app's home screen: a splash that may show an open-app interstitial, then a pager over
 * the saved weather addresses with an advertisement entry kept last, plus a navigation drawer,
 * toolbar title, lock-screen toggle and gift ad. Startup runs onCreate, then initViews, which
 * posts loadSavedAddresses and setupPager, then showSplash. The splash ends through
 * showMainContent, whose initHome checks the network, location permission and GPS and starts
 * LocationService. Location and connectivity receivers and the IP lookup callbacks refill the
 * shared addresses list, run ensureAdItem and rebuild or reset the pager on the main thread. Back
 * handling pops fragments, closes the drawer, may show the open-app ad and asks before finishing;
 * other screens report back through onActivityResult by request code.
 */
package com.weather.local.forecast.channel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.tohsoft.lib.FeedbackSender;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.activities.BaseActivity;
import com.weather.local.forecast.channel.adapter.LocationPagerAdapter;
import com.weather.local.forecast.channel.activities.MyLocationActivity;
import com.weather.local.forecast.channel.network.LocationFinder;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.custom.CustomViewPager;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.GeoPlaceStore;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.PermissionHelper;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.fragments.DailyListFragment;
import com.weather.local.forecast.channel.fragments.HourlyListFragment;
import com.weather.local.forecast.channel.fragments.HourlyLocationFragment;
import com.weather.local.forecast.channel.fragments.NavigationDrawerFragment;
import com.weather.local.forecast.channel.models.FamousCity;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.Location.Location;
import com.weather.local.forecast.channel.models.LocationNetwork;
import com.weather.local.forecast.channel.radar.RadarActivity;
import com.weather.local.forecast.channel.service.LocationService;
import com.weather.local.forecast.channel.service.NotificationService;
import com.weather.local.forecast.channel.service.ServiceLockScreen;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.customview.PageChangeListener;
import com.weather.local.forecast.channel.weather.indicator.CirclePageIndicator;
import com.weather.local.forecast.channel.weather.listener.LockSettingsListener;
import com.weather.local.forecast.channel.weather.listener.ViewClickListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own drawer and lock-setting callback; initViews hands this activity to the drawer
 * fragment as its settings listener.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockSettingsListener {

    /**
     * Assigned to the running activity near the end of onCreate, so other classes can reach it
     * statically.
     */
    public static MainActivity instance = null;
    /**
     * Longest time in milliseconds the splash stays up before hideSplashIfPending ends it, if
     * neither an ad nor an earlier path has done so.
     */
    private static int splashDelayMs = 4500;
    private CirclePageIndicator pageIndicator;
    public static NavigationDrawerFragment drawerFragment;
    private CustomViewPager viewPager;
    private LinearLayout locationLayout;
    /**
     * Backing list that setupPager shares with LocationPagerAdapter and PageChangeListener, so
     * every reload refills it in place with clear and addAll instead of replacing it; after each
     * refill ensureAdItem moves the advertisement entry to the end.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean lockScreenEnabled = false;
    /**
     * In-memory copy of the KEY_FIRT_SETTINGS preference; while true, initHome may offer the GPS
     * settings dialog once and then clears both copies.
     */
    private boolean firstSettings = false;
    private ImageView lockImage, locationImage, giftImage, homeImage;
    /**
     * Set when the user taps the location icon; the address tasks then move the pager to page 1
     * once new data arrives, and the cancel paths of the dialogs clear it.
     */
    private boolean locationRequested = false;
    private String savedTitle;
    private boolean hasWidget = false;
    private ProgressDialog progressDialog;

    private int adCountA = 0, adCountB = 0;
    private int interstitialCount = 0;
    public boolean openSettingsRequested = false;
    public volatile boolean stopped = false;
    private volatile boolean adShown = false;
    private static volatile boolean restartRequested = false;
    private ConnectivityManager connectivityManager;
    private volatile boolean active = true;

    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    private TextView titleView;
    private LinearLayout lockHomeLayout;
    private TextView lockTextView;

    private Toolbar toolbar;
    private LinearLayout titleLayout;
    private AlertDialog mDialogExit;

    private String widgetAddress;
    private InterstitialAd mOpenAppAd;
    /**
     * False while the splash is waiting. showMainContent or a launch ad that loaded in time sets
     * it, and later ad callbacks check it, so the launch ad is shown at most once per splash.
     */
    private boolean adsFinished;
    private LoadAddressesTask addressLoadTask;
    private LocationByIpTask ipLocationTask;

    private boolean currentLocationEnabled;
    private AlertDialog networkDialog;
    private RelativeLayout optionHomeLayout;

    private View splashView;
    private volatile boolean openAdShown = false;
    private volatile boolean adLoadPending = false;
    private int openAdState = -1; // -1: not requested, 0: loading, 1: shown at launch, 2: shown on exit
    /**
     * Owns exitRunnable's polling; scheduleAppExit posts to it.
     */
    private Handler handler = new Handler();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Zero until setHomeImage stores a resource; setSearchBackground falls back to bg1 while it is
     * zero, and goBackInStack restores it as the home background.
     */
    private int savedBackgroundRes;

    public HourlyListFragment hourlyFragment;
    public HourlyLocationFragment hourlyLocationFragment;
    public DailyListFragment dailyFragment;
    private PageChangeListener pageChangeListener;
    private LocationPagerAdapter pagerAdapter;
    private LockSettingsListener lockCallback;

    /**
     * onLockClick, onLockOffConfirmed and the 1102 activity result call this callback with no null
     * check, so it has to be set before any of them runs.
     */
    public void setLockCallback(LockSettingsListener callback) {
        this.lockCallback = callback;
    }

    /**
     * Single Instance Java
     *
     * @return MainActivity
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    private LocationFinder locationDetector;
    private boolean showOpenAd = false;


    /**
     * super.onCreate gets null instead of savedInstanceState, so the superclass restores no saved
     * state, fragment state included, and the activity always rebuilds its screen from scratch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup default data.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        UtilsLib.preventCrashError(this);

        locationDetector = new LocationFinder(this);

        // Widget launches carry KEY_HAS_WIDGET; initViews reads it again together with the
        // widget's address name.
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Each of the four receivers registered here is unregistered in onDestroy; a new receiver
        // needs a matching unregister there, or the activity leaks it.
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(detectLocationReceiver,
                new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.weather.local.forecast.channel.unlock"));
        initViews();

        // Network availability is sampled once here; with no network at launch neither the
        // open-app ad nor the other ads are requested, and the splash ends on its timer.
        showOpenAd = WeatherUtils.isNetworkAvailable(this);
        if (FeatureFlags.adsEnabled && !FeatureFlags.isFullVersion) {
            // Posting defers the load until onCreate has run showSplash. When loadOpenAppAd
            // returns early it calls showMainContent, which has to come after showSplash, or the
            // splash would be shown again and stay up until the timeout.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showOpenAd) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }
        // Starts the 4.5-second timeout; from here adsFinished stays false until showMainContent
        // or a launch ad ends the splash.
        showSplash();
        loadFamousCities();


        MainActivity.instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        WeatherUtils.setBackgroundImage(this, R.drawable.bg1, homeImage);

        scheduleHourlyCleanup();

        // Banner and gift ads are requested after onCreate returns, and only when the network was
        // up at launch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showOpenAd) {
                    loadAllAds();
                }
            }
        }, 0);
    }

    /**
     * Runs when the splash ends. With a network and location permission it either offers the GPS
     * settings dialog, only while first settings is true and GPS is off, or starts
     * LocationService; without permission it asks for it, and case 1004 of
     * onRequestPermissionsResult handles the answer. The lock-screen service and the
     * settings-intent check run even without a network.
     */
    private void initHome() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                // The flag is cleared in memory and in preferences before the dialog shows, so
                // later launches skip the dialog while the preference stays false.
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false,
                            getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }

        updateLockScreenService();
        handleOpenSettingsIntent();
        noOp();
    }

    /**
     * An OPEN_APP_SETTINGS extra sets openSettingsRequested; 200 ms later openSettingsIfRequested
     * calls goBackInStack, which opens the drawer when no fragment is stacked and the drawer is
     * closed.
     */
    public void handleOpenSettingsIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }

        new Handler().postDelayed(() -> openSettingsIfRequested(), 200);
    }

    private void openSettingsIfRequested() {
        if (openSettingsRequested) {
            goBackInStack();
        }
    }

    public void showExitDialog() {
        buildExitDialog();
    }

    private void scheduleHourlyCleanup() {
        new Handler().postDelayed(() -> {
            clearOldHourlyData();
        }, 0);
    }

    private void clearOldHourlyData() {
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getActivityContext());
    }

    /**
     * Always enqueues LocationService and returns true. The accuracy dialog appears only when the
     * mode is not high accuracy while the GPS provider is on, and the work is enqueued either way,
     * so the dialog does not hold the request back.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled()) {
            if (isGpsEnabled()) {
                showGpsAccuracyDialog();
            }
        }

        LocationService.enqueueWork(this, new Intent(this, LocationService.class));
        return true;
    }

    /**
     * On KitKat and later this is true only in high-accuracy mode; battery-saving and device-only
     * modes count as off. A missing setting leaves locationMode at 0, the value of
     * LOCATION_MODE_OFF, so the result is false. Older versions only check that the
     * allowed-providers string is not empty.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode ==
                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            locationProviders =
                    Settings.Secure.getString(getActivityContext().getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void showGpsAccuracyDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onGpsLowAccuracyCancelled(dialog, which))
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> onGpsSettingsClick(dialog, which))
                .build()
                .show();
    }

    /**
     * Cancelling clears the tap flag, so the address tasks will not jump the pager, and closes any
     * detecting progress dialog.
     */
    private void onGpsLowAccuracyCancelled(MaterialDialog dialog, DialogAction which) {
        locationRequested = false;
        dismissProgress();
    }

    /**
     * Request code 116 returns to onActivityResult, which starts the service if GPS is now on and
     * otherwise falls back to IP detection.
     */
    private void onGpsSettingsClick(MaterialDialog dialog, DialogAction which) {
        Intent gpsOptionsIntent =
                new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(gpsOptionsIntent, 116);
    }


    /**
     * Zero until the first onResume; afterwards the time of the last page rebind, which limits
     * rebinds to one a minute.
     */
    private long lastResumeTime = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // This block runs before BaseApplication.enable(), so it sees the flag as it was before
        // this resume, as the last onPause set it through disable(). Example: last rebind at 0 s
        // and a resume at 90 s give 90 000 > 60 000, so the current page is rebound and the
        // timestamp moves to 90 s.
        if (!BaseApplication.getEnabled()) {
            if (pendingRefresh) refreshLocationOnResume();
            if (System.currentTimeMillis() - lastResumeTime > 60 * 1000) {
                if (pagerAdapter != null) {
                    lastResumeTime = System.currentTimeMillis();
                    pagerAdapter.bindPage(viewPager.getCurrentItem());
                }
            }
        }
        BaseApplication.enable();
    }

    /**
     * Replays the connectivity receiver's work for a change that arrived while the app flag was
     * off. pendingRefresh is cleared only once a network is back; without one it stays set and
     * only the progress dialog closes.
     */
    private void refreshLocationOnResume() {
        boolean networkAvailable = false;
        try {
            networkAvailable = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception ignored) {
        }
        if (networkAvailable) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currentLocationEnabled =
                    PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            Address address = ApplicationModules.getCurrentAddress(
                    getActivityContext());
            // With current location on and nothing stored, detection runs; in every other case the
            // saved list is copied and handed to the pager through updateAddresses.
            if (address == null && currentLocationEnabled) {
                detectLocation(true);
            } else {
                List<Address> addressList =
                        new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
                updateAddresses((ArrayList<Address>) addressList);
            }
            pendingRefresh = false;
        } else {
            dismissProgress();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.disable();
    }


    /**
     * Do onStop action.
     */
    @Override
    protected void onStop() {
        // stopped is public and volatile for readers outside this class; onStop also marks the app
        // as not in the foreground.
        stopped = true;
        WeatherUtils.setAppForeground(this, false);
        super.onStop();
    }


    /**
     * Method OnDestroy Activity
     */
    @Override
    protected void onDestroy() {
        // Clearing active makes the IP lookup callbacks ignore results that arrive after
        // destruction.
        this.active = false;
        this.unregisterReceiver(detectLocationReceiver);
        this.unregisterReceiver(localeReceiver);
        this.unregisterReceiver(connectivityReceiver);
        this.unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        showNotificationIfOngoing();
    }

    /**
     * Reschedules the notification alarm and restarts NotificationService on every start while the
     * ongoing-notification preference is on.
     */
    public void showNotificationIfOngoing() {
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationScheduler.scheduleNotificationAlarm(this);
            startService(new Intent(this, NotificationService.class));
        }
    }

    /**
     * Broadcast receiver for the location service: detects the location again
     * or reloads the saved addresses.
     */
    private BroadcastReceiver detectLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // An intent with DETECT_LOCATION restarts detection. Any other broadcast reloads the
            // stored addresses, and a load still running is cancelled, so its onPostExecute does
            // not run and only the newest list reaches the pager.
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("DETECT_LOCATION")) {
                detectLocation(true);
            } else {
                if (addressLoadTask != null) {
                    addressLoadTask.cancel(true);
                    addressLoadTask = null;
                }
                addressLoadTask = new MainActivity.LoadAddressesTask();
                addressLoadTask.execute("");
            }
        }
    };

    /**
     * Receiver which notifies this activity if locale changed.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Restart the activity when its state is restored. The flag is static, so the
            // instance the system recreates for the new locale sees it.
            restartRequested = true;
        }
    };

    /**
     * Method onRestoreInstanceState Activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // reload application if language changed
        if (restartRequested) {
            // The flag is cleared first so the relaunched instance does not restart again.
            // NEW_TASK with CLEAR_TASK drops the old task, so the new instance starts with an
            // empty back stack.
            restartRequested = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Preloads Banner and Interstitial ads.
     */
    private void loadAllAds() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            new Thread(() -> requestAds()).run();
        }
    }

    /**
     * Requests the four ad units, each from its first id; each loader moves on to its retry_1 and
     * retry_2 ids if loading fails.
     */
    private void requestAds() {
        loadMainBanner(getString(R.string.banner_id_main));
        loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadPageBanner(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftInterstitial(getString(R.string.inter_gift_retry0));
    }

    /**
     * Failure counters for the three banners: each steps to 1 and 2 while the fallback ids are
     * tried and returns to 0 on success or after the third failure.
     */
    private int bannerMainRetries = 0;
    private int bannerDialogRetries = 0;
    private int bannerPageRetries = 0;

    /**
     * The banner is published in ObserverRegistry.mainBannerView for other screens to attach. A
     * failed view is hidden and removed from its parent before the next id is tried, so it does
     * not stay in the layout.
     */
    private void loadMainBanner(String adsId) {
        if (FeatureFlags.adsEnabled) {
            ObserverRegistry.mainBannerView =
                    AdUtils.createBannerAd(getActivityContext(), adsId, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (ObserverRegistry.mainBannerView != null) {
                                ObserverRegistry.mainBannerView.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---" +
                                    "\n" + "adsId: " + adsId +
                                    "\ntryToReloadBannerAds: " + bannerMainRetries
                                    + "\n" +
                                    "---");
                            // Trace: the first id fails, 0 becomes 1 and retry_1 loads; retry_1
                            // fails, 1 becomes 2 and retry_2 loads; retry_2 fails, 2 is not below
                            // 2, so the counter resets to 0 and loading stops.
                            if (bannerMainRetries < 2) {
                                if (ObserverRegistry.mainBannerView != null &&
                                        ObserverRegistry.mainBannerView.getParent() != null) {
                                    ((ViewGroup) ObserverRegistry.mainBannerView.getParent()).removeView(ObserverRegistry.mainBannerView);
                                }
                                bannerMainRetries++;
                                if (bannerMainRetries == 1) {
                                    loadMainBanner(getString(R.string.banner_id_main_retry_1));
                                } else if (bannerMainRetries == 2) {
                                    loadMainBanner(getString(R.string.banner_id_main_retry_2));
                                }
                            } else {
                                bannerMainRetries = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            bannerMainRetries = 0;
                            if (ObserverRegistry.mainBannerView != null) {
                                ObserverRegistry.mainBannerView.setVisibility(View.VISIBLE);
                            }
                            // Only the main banner refreshes the visible page and the open
                            // fragments, so they pick up the banner that just loaded.
                            refreshAfterAds();
                        }
                    });

        }
    }

    /**
     * Same retry pattern as loadMainBanner, for the large banner that buildExitDialog shows in the
     * exit dialog. Unlike the main banner it is skipped without a network, and a successful load
     * refreshes nothing.
     */
    private void loadDialogBanner(String adsId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            ObserverRegistry.dialogBannerView =
                    AdUtils.createLargeBannerAd(getActivityContext(), adsId, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (ObserverRegistry.dialogBannerView != null) {
                                ObserverRegistry.dialogBannerView.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---" +
                                    "\n" + "adsId: " + adsId +
                                    "\ntryToReloadBannerDialogQuitApp: " + bannerDialogRetries +
                                    "\n" +
                                    "---");
                            if (bannerDialogRetries < 2) {
                                if (ObserverRegistry.dialogBannerView != null &&
                                        ObserverRegistry.dialogBannerView.getParent() != null) {
                                    ((ViewGroup) ObserverRegistry.dialogBannerView.getParent())
                                            .removeView(ObserverRegistry.dialogBannerView);
                                }
                                bannerDialogRetries++;
                                if (bannerDialogRetries == 1) {
                                    loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                                } else if (bannerDialogRetries == 2) {
                                    loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                                }
                            } else {
                                bannerDialogRetries = 0;
                            }


                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            bannerDialogRetries = 0;
                            if (ObserverRegistry.dialogBannerView != null) {
                                ObserverRegistry.dialogBannerView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Same pattern again for the large banner kept in ObserverRegistry.pageBannerView; its counter
     * is independent of the other two.
     */
    private void loadPageBanner(String adsId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            ObserverRegistry.pageBannerView =
                    AdUtils.createLargeBannerAd(getActivityContext(), adsId, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (ObserverRegistry.pageBannerView != null) {
                                ObserverRegistry.pageBannerView.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---" +
                                    "\n" + "adsId: " + adsId +
                                    "\ntryToReloadBannerAdsPage: " + bannerPageRetries + "\n" +
                                    "---");
                            if (bannerPageRetries < 2) {
                                if (ObserverRegistry.pageBannerView != null &&
                                        ObserverRegistry.pageBannerView.getParent() != null) {
                                    ((ViewGroup) ObserverRegistry.pageBannerView.getParent()).removeView(ObserverRegistry.pageBannerView);
                                }
                                bannerPageRetries++;
                                if (bannerPageRetries == 1) {
                                    loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                                } else if (bannerPageRetries == 2) {
                                    loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                                }
                            } else {
                                bannerPageRetries = 0;
                            }


                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            bannerPageRetries = 0;
                            if (ObserverRegistry.pageBannerView != null) {
                                ObserverRegistry.pageBannerView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    private void loadGiftInterstitial(final String adsId) {
        // The gift icon is hidden at the start of every load and only made visible once the ad
        // reports ready in onAdLoaded(). The user can therefore never tap it while no gift ad is loaded.
        giftImage.setVisibility(View.GONE);
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            // PreferenceHelper.canShowAdsGift limits how often a gift ad is loaded, measured from
            // the time saved in onAdOpened().
            if (!PreferenceHelper.canShowAdsGift(getActivityContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }

            ObserverRegistry.giftInterstitial =
                    AdUtils.createInterstitialAd(getActivityContext(), adsId, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DebugLog.loge("\n---" +
                                    "\n" + "adsId: " + adsId + "\n"
                                    + "tryToReloadInterstitialGift: " + giftRetries + "\n" +
                                    "---");
                            // Failures move on to inter_gift_retry1 and then inter_gift_retry2,
                            // and each retry hides the icon and checks canShowAdsGift again. The
                            // third failure clears the shared interstitial and the counter, so
                            // showGiftInterstitial finds nothing to show.
                            if (giftRetries < 2) {
                                giftRetries++;
                                if (giftRetries == 1) {
                                    loadGiftInterstitial(getString(R.string.inter_gift_retry1));
                                } else if (giftRetries == 2) {
                                    loadGiftInterstitial(getString(R.string.inter_gift_retry2));
                                }
                            } else {
                                ObserverRegistry.giftInterstitial = null;
                                giftRetries = 0;
                                giftImage.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // Saving the open time starts the interval that canShowAdsGift checks
                            // before the next gift ad is loaded.
                            PreferenceHelper.saveTimeShowAdsGift(getActivityContext(), System.currentTimeMillis());
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdLoaded() {
                            giftImage.setVisibility(View.VISIBLE);
                            super.onAdLoaded();

                        }
                    });
        }
    }

    /**
     * Shows nothing unless a gift ad exists and reports ready through isLoaded().
     */
    public void showGiftInterstitial() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())
                && ObserverRegistry.giftInterstitial != null &&
                ObserverRegistry.giftInterstitial.isLoaded()) {
            ObserverRegistry.giftInterstitial.show();
            // The icon hides once the ad is shown, so the user cannot tap it again for the ad
            // already shown.
            giftImage.setVisibility(View.GONE);
        }
    }

    /**
     * Failure counter for the open-app ad, with the same 0, 1, 2 steps as the banner counters.
     */
    private int openAdRetries;

    /**
     * Drives the launch interstitial. MobileAds is initialised and muted on every call, retries
     * included. When ads are off or canShowAdsOPA refuses, the splash ends at once through
     * showMainContent; otherwise openAdState becomes 0 and the listener callbacks decide how the
     * splash ends.
     */
    private void loadOpenAppAd(String adsId) {
        if (FeatureFlags.adsEnabled) {
            com.google.android.gms.ads.MobileAds.initialize(this);
            com.google.android.gms.ads.MobileAds.setAppMuted(true);

            if (!PreferenceHelper.canShowAdsOPA(getActivityContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                showMainContent();
                return;
            }
            openAdState = 0;
            mOpenAppAd =
                    AdUtils.createInterstitialAd(getActivityContext(), adsId, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DebugLog.loge(
                                    "\n---" + "\n" + "adsId: " + adsId + "\n"
                                            + "tryToReloadInterstitialOPA: " + openAdRetries
                                            + "\n" + "---");
                            // Three ids are tried in turn. After the third failure the ad is
                            // dropped and the splash ends, unless the timeout has already ended
                            // it.
                            if (openAdRetries < 2) {
                                openAdRetries++;
                                if (openAdRetries == 1) {
                                    loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                                } else if (openAdRetries == 2) {
                                    loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                                }
                            } else {
                                mOpenAppAd = null;
                                openAdRetries = 0;
                                if (!adsFinished) {
                                    showMainContent();
                                }
                            }

                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            PreferenceHelper.saveTimeShowAdsOPA(getActivityContext(), System.currentTimeMillis());
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // If the 4.5-second timeout already ended the splash, the loaded ad is
                            // not shown and openAdState stays 0, so handleBackPress can show it on
                            // exit. Example: the ad loads at 6 s, the timeout fired at 4.5 s,
                            // adsFinished is true and nothing is shown now.
                            if (!adsFinished) {
                                adsFinished = true;
                                openAdState = 1;
                                mOpenAppAd.show();
                                openAdShown = true;
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            mOpenAppAd = null;
                            // State 1 means the ad covered the launch, so closing it reveals the
                            // home screen; state 2 means it was shown on back press, so the exit
                            // dialog follows.
                            if (openAdState == 1) {
                                showMainContent();
                            } else if (openAdState == 2) {
                                showExitDialog();
                            }
                        }
                    });
        } else {
            showMainContent();
        }
    }

    private void refreshAfterAds() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.refreshPage(viewPager.getCurrentItem());
        }

        if (hourlyLocationFragment != null) {
            hourlyLocationFragment.updateBanners();
        }
        if (hourlyFragment != null) {
            hourlyFragment.loadBanner();

        }
        if (dailyFragment != null) {
            dailyFragment.loadBanner();

        }
    }


    /**
     * Ends the splash. The timeout, a launch ad closing, an open-app ad that loadOpenAppAd skips
     * or that fails for good all end here, and each call runs initHome.
     */
    private void showMainContent() {
        adsFinished = true;
        splashView.setVisibility(View.GONE);
        mProgressLoading.setVisibility(View.GONE);
        initHome();
    }

    private void showSplash() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        adsFinished = false;
        new Handler().postDelayed(() -> hideSplashIfPending(), splashDelayMs);
    }

    /**
     * Does nothing when an ad or an earlier path has already ended the splash.
     */
    private void hideSplashIfPending() {
        if (!adsFinished) {
            showMainContent();
        }
    }

    /**
     * Checks only the GPS provider; the network provider is not consulted.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The dialog cannot be dismissed without a choice. Settings opens location sources with
     * request code 116; cancel starts IP detection if the user tapped the location icon, and
     * otherwise enqueues LocationService anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);

        // On pressing the Settings button
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });

        // On pressing the cancel button
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (locationRequested) {
                    detectLocation(true);
                } else {
                    LocationService.enqueueWork(MainActivity.this,
                            new Intent(MainActivity.this, LocationService.class));
                }

                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Callback method invoked with results from request permissions.
     *
     * @param requestCode  the code that was given in the request.
     * @param permissions  the permissions requested.
     * @param grantResults the result of permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // Request 1004 is the location permission and 1010 the phone-state permission; other codes
        // are ignored.
        switch (requestCode) {
            case 1004: // location permission
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as denied.
                boolean grant = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (grant) {
                    // Granted with GPS off shows the GPS dialog and clears the first-settings
                    // preference, so initHome will not show the dialog again; with GPS on the
                    // service starts right away.
                    if (isGpsEnabled() == false) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    // A denial falls back to IP-based detection, which still needs a network and
                    // KEY_CURRENT_LOCATION.
                    locationRequested = false;
                    detectLocation(true);
                }
                break;
            case 1010: // phone state permission
                // The toast appears only when the request was denied and the system would still
                // show a rationale, which is false once the user has chosen not to be asked again.
                if ((grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) == false
                        && ActivityCompat
                        .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(this,
                            getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Returns true when no network was connected and the Wi-Fi settings screen was opened with
     * request code 115; returns false and does nothing when already connected.
     */
    public boolean checkNetworkOrOpenSettings() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 115);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start/Stop lockscreen based on lockscreen setting changing.
     */
    private void updateLockScreenService() {
        // Runs from initHome on every splash end, so the service state follows the KEY_LOCK_SCREEN
        // preference.
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }


    /**
     * Start lock screen service and request the phone state permission if it
     * is missing.
     */
    private void startLockScreenService() {
        // The service starts first; the phone-state check is posted after the current message, and
        // a missing permission is requested, with case 1010 of onRequestPermissionsResult handling
        // the answer.
        startService(new Intent(this, ServiceLockScreen.class));
        new Handler().postDelayed(() -> ensureLockScreenRunning(), 0);

    }

    private void ensureLockScreenRunning() {
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivityContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getActivityContext());
        }
    }

    /**
     * Stop lock screen service.
     */
    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Show a small progress dialog with a message to notify data getting from
     * server.
     *
     * @param message a message for display.
     */
    private void showProgress(String message) {
        // Any earlier dialog is dismissed first, so progressDialog holds at most one dialog. The
        // user can cancel it with back or an outside touch, which closes only the dialog and not
        // the detection. Exceptions from showing it are printed and ignored.
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the pager list from storage before initViews' posted task runs setupPager. With a
     * network and current location on, detection runs only when no current address with geometry
     * is stored; with no network the network dialog appears; with a network and current location
     * off nothing else happens.
     */
    private void loadSavedAddresses() {
        addresses.clear();
        List<Address> loadAddress = ApplicationModules.getAddressList(getActivityContext());
        addresses.addAll(loadAddress);
        ensureAdItem(addresses);
        currentLocationEnabled =
                PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (WeatherUtils.isNetworkAvailable(this) && currentLocationEnabled) {
            Address address = ApplicationModules.getCurrentAddress(getActivityContext());
            if (address == null || address.getGeometry() == null) {
                detectLocation(true);
            }
        } else if (!WeatherUtils.isNetworkAvailable(this)) {
            showNetworkDialog();
        }
    }

    /**
     * Returns at once while a lookup is running, so repeated triggers from receivers, dialogs and
     * results neither start a second lookup nor stack progress dialogs. Without a network or with
     * KEY_CURRENT_LOCATION off it does nothing, and no progress dialog appears.
     */
    private void detectLocation(boolean showProgress) {
        if (locationDetector.isLocating()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this)) {
                DebugLog.loge("requestLocationIP");
                if (showProgress) {
                    showProgress(getString(R.string.alert_detecting_data));
                }
                locationDetector.findLocation(getActivityContext());
            }
        }
    }

    /**
     * The dialog is kept in networkDialog so the connectivity receiver, the resume refresh and the
     * 115 result can dismiss it once a network returns. Settings opens the Wi-Fi screen only if
     * the device is still disconnected.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);

        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.checkNetworkOrOpenSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                locationRequested = false;
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }


    /**
     * Init ViewPager and PagerAdapter
     */
    private void setupPager() {
        // Builds a new adapter over the shared list on every call, replacing the previous one.
        // With two or more entries the pager starts on page 1, the page selectAddress uses for the
        // first address. The title comes from addresses.get(0), which exists once ensureAdItem has
        // run; any exception silently skips the remaining steps.
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            // Indicator radius of 5 dp in pixels; at density 3.0 that is 15 px.
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeListener = new PageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            this.setTitleText(addresses.get(0).getFormatted_address());
            // With a single entry, which after ensureAdItem is the advertisement alone, the pager
            // stays on page 0, so that page is updated explicitly.
            if (addresses.size() == 1) {
                pagerAdapter.updatePage(0);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Method selectAddress.
     *
     * @param address String
     */
    private void selectAddress(String address) {
        // Compares formatted addresses ignoring case and moves to page i + 1 for the first match.
        // Example: for Paris, Oslo and the advertisement entry, the name oslo matches at i = 1 and
        // the pager goes to page 2. No match or a null name leaves the page as it was, and
        // exceptions are printed.
        try {
            if (viewPager != null) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                        viewPager.setCurrentItem(i + 1);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method updateAddresses.
     *
     * @param addresses ArrayList<Address>
     */
    public void updateAddresses(ArrayList<Address> addresses) {
        // ensureAdItem runs on the incoming list before the copy, so the copy already ends with
        // the advertisement entry; a null argument leaves the pager untouched. After the rebuild,
        // a widget launch selects the widget's address again.
        ensureAdItem(addresses);
        if (addresses != null) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            setupPager();

            if (hasWidget) {
                selectAddress(widgetAddress);

            }

        }
    }

    /**
     * Init UI.
     */
    private void initViews() {
        // A local copy of the current-location preference, read once here to set the location
        // icon's visibility.
        boolean currentLocationEnabled =
                PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        widgetAddress = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // Posted so the address load and pager setup run after this method has bound every view
        // below; setupPager calls setTitleText, which needs titleView, found further down.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSavedAddresses();
                setupPager();

                if (hasWidget) {
                    selectAddress(widgetAddress);

                }
            }
        }, 0);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        View navigationDrawerContainer = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);

        homeImage = findViewById(R.id.ivHome);

        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);

        //Toolbar
        toolbar = findViewById(R.id.toolbar);
        assert toolbar != null;

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        // Placeholder title until setupPager sets the first address.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);

        // Hidden until a gift ad reports loaded.
        giftImage.setVisibility(View.GONE);


        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        drawerFragment.setSettingsListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        assert navigationDrawerContainer != null;
        // The drawer gets 80 percent of the screen width, multiplying before dividing: 1080 px
        // gives 864, and 1079 px gives 863.
        navigationDrawerContainer.getLayoutParams().width = width * 8 / 10;

        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        splashView.setVisibility(View.VISIBLE);
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int i) {

            }

            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {
                // Pager clicks are blocked while the drawer is open and restored when it closes.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                viewPager.setClickable(true);
            }
        });


        //Add event
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        titleLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // Taps do nothing while the drawer is open. Otherwise the my-location screen opens
                // with request code 110 and the drawer is locked closed, or the network dialog
                // shows when offline.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                } else {
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(myLocationIntent, 110);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNetworkDialog();
                    }
                }
            }
        });

        assert locationLayout != null;
        locationImage.setOnClickListener(v -> onLocationClick(v));

        giftImage.setOnClickListener(v -> onGiftClick(v));
        lockHomeLayout.setOnClickListener(v -> onLockClick(v));
        updateLockIcon();
    }

    private void onNavigationClick(View v) {
        goBackInStack();
    }

    /**
     * A tap clears the widget selection and sets locationRequested, so the next address result
     * moves to page 1 instead of the widget's address. With GPS on the service starts behind a
     * progress dialog; with GPS off the settings dialog appears; a missing permission is
     * requested; with no network the network dialog shows.
     */
    private void onLocationClick(View v) {
        hasWidget = false;
        locationRequested = true;
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (isGpsEnabled()) {
                    showProgress(getString(R.string.alert_detecting_data));
                    startLocationService();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        } else {
            showNetworkDialog();
        }
    }

    /**
     * Offline, the tap opens Wi-Fi settings instead of the ad.
     */
    private void onGiftClick(View v) {
        if (WeatherUtils.isNetworkAvailable(getActivityContext())) {
            showGiftInterstitial();
        } else {
            checkNetworkOrOpenSettings();
        }
    }

    private void onLockClick(View view) {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",
                getActivityContext());
        // Turning on needs WeatherUtils.canShowLockScreen. Without it the permission screen opens,
        // and the result comes back with code 1102.
        ObserverRegistry.lockStateChange = false;
        if (!lockScreenEnabled) {
            if (WeatherUtils.canShowLockScreen(MainActivity.this)) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockCallback.onLockSettingChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG).show();
                startLockScreenService();
            } else {
                WeatherUtils.requestLockScreenPermission(MainActivity.this);
            }
        } else {
            // Turning the lock off always goes through showLockOffDialog; only its positive button
            // changes the preference.
            showLockOffDialog();
        }
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    /**
     * Runs the same back handling as finishOnce before the default up navigation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finishOnce();
        return super.onSupportNavigateUp();
    }

    private void showLockOffDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.txt_off_lock_screen);
        dialog.setPositiveButton(getString(R.string.txt_turn_off),
                (dialog1, which) -> onLockOffConfirmed(dialog1, which));
        dialog.setNegativeButton(getString(R.string.txt_keep), (dialog1, which) -> onKeepLockOn(dialog1, which));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Clears the preference, resets the icon, informs the callback and stops the service, the
     * mirror of turning it on in onLockClick.
     */
    private void onLockOffConfirmed(DialogInterface dialog, int which) {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
        lockImage.setImageResource(R.drawable.ic_unlock_home);
        lockCallback.onLockSettingChanged(false, "LOCK_HOME");
        stopLockScreenService();
    }

    /**
     * Keep leaves the setting as it is; the dialog just closes.
     */
    private static void onKeepLockOn(DialogInterface dialog, int which) {}

    /**
     * The icon follows the stored KEY_LOCK_SCREEN value; it runs at setup and after the 1102
     * result.
     */
    private void updateLockIcon() {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",
                getActivityContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Toggles clickability of the location and title areas together.
     */
    public void setLocationClickable(boolean isClickable) {
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }


    Handler titleHandler;

    /**
     * Switches the title to a marquee that repeats without end, since -1 means repeat forever;
     * showTitleMarquee posts it 3 s after each title change.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    public void setNavigationIcon(Drawable d) {
        toolbar.setNavigationIcon(d);
    }

    /**
     * savedTitle keeps the last page title, so the back handlers can restore it after a fragment
     * has changed the toolbar.
     */
    public void setTitleText(String title) {
        titleView.setText(title);
        showTitleMarquee();
        savedTitle = title;
    }

    /**
     * The title first shows cut off with an ellipsis, then scrolls after 3000 ms. Removing the
     * pending runnable restarts the countdown, so a title set at 0 s followed by another at 2 s
     * starts scrolling at 5 s.
     */
    public void showTitleMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }


    /**
     * Gives a fragment a plain home background by hiding the pager, location icon and option bar;
     * the back handlers show the pager and option bar again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackground(int resId) {
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * False restores the stored background, or bg1 while none is stored; true shows the search
     * background.
     */
    public void setSearchBackground(boolean isSearchBackground) {
        if (!isSearchBackground) {
            if (savedBackgroundRes != 0) {
                homeImage.setBackgroundResource(savedBackgroundRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * keepImage stores and shows nobg instead of resId; either way the stored value is what
     * setSearchBackground and goBackInStack restore later.
     */
    public void setHomeImage(int resId, boolean keepImage) {
        if (keepImage) {
            savedBackgroundRes = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            savedBackgroundRes = resId;
            homeImage.setImageResource(resId);
        }
    }

    /**
     * Sorts results by request code: 115 Wi-Fi settings, 110 my-location screen, 116 location
     * source settings, 1102 lock permission, 888 radar. The checks are separate ifs, but each code
     * matches only one of them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean currentLocationEnabled =
                PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        //Open Settings Network
        if (requestCode == 115) {
            // Back from Wi-Fi settings. Still offline brings the network dialog back. Online, the
            // GPS dialog is offered while first settings holds, and a missing current address
            // starts the service when GPS and permission allow it, or IP detection otherwise; with
            // an address present the current page is refreshed.
            Address address = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(
                        getActivityContext()) && currentLocationEnabled && !isGpsEnabled() &&
                        firstSettings) {
                    showGpsSettingsDialog();
                }
                if ((address == null || address.getGeometry() == null) && currentLocationEnabled) {
                    if (isGpsEnabled() &&
                            RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        startLocationService();
                    } else {
                        detectLocation(true);
                    }
                } else {
                    if (pagerAdapter!=null) pagerAdapter.updatePage(viewPager.getCurrentItem());
                }
            } else {
                showNetworkDialog();
            }
        }

        // Back from the my location screen.
        if (resultCode == RESULT_OK && requestCode == 110) {
            // Restores the toolbar after the my-location screen, which may have turned current
            // location on or off.
            refreshToolbarState();

            // A RESULT_OK from 110 must carry a data intent. A changed list is reloaded and the
            // pager rebuilt before the returned address is selected, so selectAddress searches the
            // new list.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddress(formattedAddress);
            }
        }

        // Back from the location source settings.
        if (requestCode == 116) {
            // Back from location settings: GPS now on starts the service behind a progress dialog;
            // still off falls back to IP detection.
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                detectLocation(true);
            }
        }

        // Open lock setting.
        if (requestCode == 1102) {
            // The permission is checked again instead of relying on resultCode. Without it, only
            // the callback hears false and the preference stays off; with it the lock is turned on
            // as in onLockClick, and the icon is synced from the preference either way.
            if (!WeatherUtils.canShowLockScreen(this)) {
                lockCallback.onLockSettingChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockCallback.onLockSettingChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }
        // Back from the radar screen.
        if (resultCode == RESULT_OK && requestCode == 888) {
            // Radar results act only when ADDRESS_NAME is present; a changed list is reloaded and
            // the pager rebuilt first, then the named address is selected.
            if (data.getExtras() != null &&
                    data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                }
                String addressName = data.getExtras().getString("ADDRESS_NAME");
                selectAddress(addressName);
            }
        }
    }

    /**
     * Refills the shared list from storage and moves the advertisement last. If the first entry is
     * the current location and still has no geometry, detection starts. The pager is not rebuilt
     * here, so callers run setupPager afterwards.
     */
    private void reloadAddresses() {
        // Update addresses
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdItem(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress &&
                addresses.get(0).getGeometry() == null) {
            detectLocation(true);
        }
    }

    /**
     * Dismiss progress.
     */
    private void dismissProgress() {
        // Does nothing when no dialog is held; the field is cleared, so the next showProgress
        // starts from null.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup: rebuilds the pager from the list kept by Preference, or
     * from the current list when none is kept, with the advertisement moved last. Exceptions are
     * swallowed.
     */
    private void loadCachedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }
            ensureAdItem(this.addresses);
            setupPager();
        } catch (Exception ignored) {

        }
    }

    /**
     * Any request error closes the detecting progress dialog after the base handling.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    /**
     * Handles only failed CURRENT_LOCATION_IP lookups while the activity is alive. When the
     * address saved under KEY_OBJECT_ADDRESS is missing or has no geometry, the cached list is
     * shown and the error message toasted; with a usable saved address only the progress dialog
     * closes.
     */
    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        super.onWeatherError(requestType, errorCode, message);

        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (active) {
                dismissProgress();

                Type typeAddress = new TypeToken<Address>() {
                }.getType();
                Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                        typeAddress,
                        this.getActivityContext());
                if (address == null || address.getGeometry() == null) {
                    loadCachedAddresses();
                    UtilsLib.showToast(this, message);
                }
            }
        }
    }

    /**
     * Uses only CURRENT_LOCATION_IP responses that contain country_code; anything else, null JSON
     * included, is dropped by the catch-all. A newer response cancels the running parse task, so
     * only the latest one updates the pager.
     */
    @Override
    public void onWeatherResult(RequestType requestType, String json, String tag) {
        super.onWeatherResult(requestType, json, tag);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (active) {
                    if (json.contains("country_code")) {
                        locationImage.setVisibility(View.VISIBLE);
                        if (ipLocationTask != null) {
                            ipLocationTask.cancel(true);
                            ipLocationTask = null;
                        }
                        ipLocationTask = new LocationByIpTask(json);
                        ipLocationTask.execute("");
                    }
                }
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Parses into a JsonObject first, then maps it onto LocationNetwork. Malformed JSON returns
     * null, which LocationByIpTask has to handle.
     */
    private LocationNetwork parseLocationJson(String json) {
        LocationNetwork location = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            location = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return location;
    }

    /**
     * Replaces whatever is in fragment_container; with addToBack the back handlers can pop it and
     * restore the home view. A failed commit, such as one made after the state is saved, is
     * swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception ex) {

        }
    }


    private int adLoaded = 0;


    /**
     * Called on each fragment pop. The check comes before the increment, so counts 0, 3 and 6 pass
     * and 1, 2, 4 and 5 do not, meaning the 1st, 4th and 7th pops show the ad when it is still
     * loaded.
     */
    private void maybeShowOpenAd() {
        if (FeatureFlags.adsEnabled) {
            if (interstitialCount == 0 || interstitialCount % 3 == 0) {
                if (mOpenAppAd != null && mOpenAppAd.isLoaded()) {
                    mOpenAppAd.show();
                    adShown = true;
                }
            }
            interstitialCount++;
        }
    }

    /**
     * Synchronized entry point that both the activity base and up navigation use for back
     * handling.
     */
    @Override
    public synchronized void finishOnce() {
        handleBackPress();
    }

    /**
     * Back order: ignored while the splash progress is showing; then pop a fragment and restore
     * the home toolbar; then close an open drawer; then show a loaded open-app ad still in state
     * 0; finally feedback or the exit dialog.
     */
    public void handleBackPress() {
        try {
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                try {
                    // Fragment references are cleared, so refreshAfterAds does not reach fragments
                    // that are being removed.
                    hourlyLocationFragment = null;
                    hourlyFragment = null;
                    dailyFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                // Counts toward the every-third-pop open-app ad.
                maybeShowOpenAd();
                WeatherUtils.setAppForeground(this, false);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setSearchBackground(false);
                setTitleText(savedTitle);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                refreshToolbarState();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setTitleClicksBlocked(false);
                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.refreshPage(viewPager.getCurrentItem());
                }

            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                // State 0 with a loaded ad means it finished loading after the splash had ended;
                // state 2 makes onAdClosed open the exit dialog.
                if (mOpenAppAd != null && openAdState == 0) {
                    // Show the open app ad first; the exit dialog follows when it closes.
                    if (mOpenAppAd.isLoaded()) {
                        openAdState = 2;
                        mOpenAppAd.show();
                        return;
                    }
                }

                // When FeedbackSender shows its prompt, the activity waits for it through
                // scheduleAppExit instead of showing the exit dialog.
                if (FeedbackSender.showFeedback(this, 1, ObserverRegistry.exitFeedbackId,
                        getString(R.string.app_name))) {
                    scheduleAppExit();
                } else {
                    getSharedPreferences("com.weather.local.forecast.channel.EXIT_APP_PREF",
                            Context.MODE_PRIVATE);
                    showExitDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms until FeedbackSender reports pending, then clears that flag and finishes;
     * until then it posts itself again on handler.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (FeedbackSender.isPending()) {
                FeedbackSender.setPending(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    private void scheduleAppExit() {
        handler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title and shows the location icon only while KEY_CURRENT_LOCATION is on.
     */
    private void refreshToolbarState() {
        titleLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Build dialog to alert user leaves out app.
     */
    private void buildExitDialog() {
        // Places the preloaded dialog banner from ObserverRegistry in the dialog's ad container;
        // Yes dismisses and finishes 150 ms later, No only cancels.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View exitView = inflater.inflate(R.layout.dialog_exit_app_2, null);
        RelativeLayout adContainer =
                exitView.findViewById(R.id.ll_ads_container_exit);
        AdUtils.showBannerAd(adContainer, ObserverRegistry.dialogBannerView);
        builder.setView(exitView);
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> onExitCancelled(dialog, which));
        mDialogExit = builder.create();
        mDialogExit.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        mDialogExit.dismiss();
        finishAfterDelay();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Pops the fragment back stack, or toggles the navigation drawer when the
     * stack is empty.
     */
    public void goBackInStack() {
        try {
            // popBackStack only queues the pop, so the entry count read below still includes the
            // fragment being removed.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                // Restores the stored home background that setHomeBackground replaced.
                homeImage.setBackgroundResource(savedBackgroundRes);
                WeatherUtils.setAppForeground(this, false);
                // Depending on getBackStackEntryCount() after the pop, either the back icon stays or the full home
                // toolbar state is restored.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshToolbarState();
                    setTitleText(savedTitle);
                    setTitleClicksBlocked(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Position 0 opens the my-location screen with request code 110 when online; position 1 moves
     * to page 1, the first address; other positions are ignored.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        switch (position) {
            case 0: // my location
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1: // home
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Same as drawer position 0 but without the network check.
     */
    public void openMyLocation(){
        Intent myLocationIntent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(myLocationIntent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Passing true makes the title and location areas not clickable.
     */
    public void setTitleClicksBlocked(boolean blocked) {
        // Blocks or unblocks the location and title areas together; the back handlers pass false
        // when returning home.
        if (blocked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    // Moves the advertisement page to the end of the list, adding one if missing.
    private void ensureAdItem(ArrayList<Address> addresses) {
        try {
            // Reassigning a null argument affects only this local; the caller still holds null.
            if (addresses == null) {
                addresses = new ArrayList<Address>();
            }

            Address adAddress = null;

            // Only the first advertisement entry is moved. Examples: ad, A, B becomes A, B, ad; A
            // becomes A plus a new ad entry; an empty list gets just the ad entry.
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    adAddress = address;
                    addresses.remove(i);
                    break;
                }
            }
            if (adAddress != null) {
                addresses.add(adAddress);
            } else {
                // A list without an advertisement entry gets a new one named with the
                // advertisement label.
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }


    }


    /**
     * Failure counter for the gift interstitial, stepping through 0, 1 and 2 like the other ad
     * counters.
     */
    int giftRetries;

    /**
     * Listener callback; updates only the home icon, leaving the preference and service to whoever
     * changed the setting.
     */
    @Override
    public void onLockSettingChanged(boolean isLock, String type) {

        if (isLock) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Set by connectivityReceiver while the app flag is off; refreshLocationOnResume clears it
     * once a network is present.
     */
    boolean pendingRefresh = false;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the sticky connectivity broadcast delivered right at registration, so only
            // later changes act.
            if (isInitialStickyBroadcast()) return;
            boolean networkAvailable = false;
            try {
                networkAvailable = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception ignored) {
            }

            try {
                // While the app flag is off the work waits for onResume through pendingRefresh.
                if (!BaseApplication.getEnabled()) {
                    pendingRefresh = true;
                    return;
                }
                // Same handling as refreshLocationOnResume; losing the network closes the progress
                // dialog and shows a toast.
                if (networkAvailable) {
                    pendingRefresh = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean currentLocationEnabled =
                            PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
                                    MainActivity.this);
                    Address address = ApplicationModules.getCurrentAddress(
                            getActivityContext());
                    if (address == null && currentLocationEnabled) {
                        detectLocation(true);
                    } else {
                        List<Address> addressList = new ArrayList<>(
                                ApplicationModules.getAddressList(getActivityContext()));
                        updateAddresses((ArrayList<Address>) addressList);
                    }
                } else {
                    dismissProgress();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Seeds the famous-city table on an io thread; the result comes back on the main thread and is
     * ignored, and errors are only logged.
     */
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> saveFamousCities(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onFamousCitiesDone(result), throwable -> logError((Throwable) throwable));
    }

    private static void onFamousCitiesDone(Boolean result) {

    }

    private static void logError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * The asset Famous_Cities is read and saved only when no famous cities are stored yet, so
     * later launches skip the work.
     */
    private void saveFamousCities(ObservableEmitter<Boolean> emitter) {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
            if (famousCities == null || famousCities.isEmpty()) {
                String locationsJson = WeatherUtils.readAssetJson(this, "Famous_Cities");
                GeoPlaceStore.saveCities(this, locationsJson);
            }
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    /**
     * Syncs the home icon and the drawer with the stored lock preference when the unlock broadcast
     * arrives; the intent's contents are not read.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (lockScreenEnabled) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }

            if (drawerFragment != null) {
                drawerFragment.onLockSettingChanged(lockScreenEnabled, "LOCK_HOME");
            }
        }
    };

    private void noOp() {}

    /**
     * Sends the selected page's address to the radar screen with request code 888; without
     * pagerAdapter nothing happens. An empty list is first refilled from storage. The last entry
     * or any ad entry falls back to the first address: for Paris, Oslo and the ad at index 2, 2
     * equals 3 minus 1, so Paris is sent.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int addressIndex = pagerAdapter.toAddressIndex(viewPager.getCurrentItem());
                Address currentSelectedAddress = null;
                if (addresses != null && addresses.size() == 0) {
                    List<Address> locationsFromArray = ApplicationModules.getAddressList(getActivityContext());
                    addresses.clear();
                    addresses.addAll(locationsFromArray);
                    ensureAdItem(addresses);
                }
                currentSelectedAddress = addresses.get(addressIndex);
                String addressName = "";
                try {
                    addressName = addresses.get(addressIndex).getFormatted_address();
                    int addressCount = addresses.size();

                    // The advertisement page falls back to the first address.
                    if (addressIndex == addressCount - 1 || (
                            currentSelectedAddress.isAdView() && addresses.size() >= 2)) {
                        currentSelectedAddress = addresses.get(0);
                        addressName = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (currentSelectedAddress == null || (currentSelectedAddress.getGeometry() == null ||
                        currentSelectedAddress.getGeometry().getLocation() == null)) {
                    if (currentSelectedAddress == null) {
                        currentSelectedAddress = new Address();
                    }

                    // An address without geometry, the ad page's first address included, is sent
                    // as latitude 0, longitude 0, so the radar always receives both coordinates.
                    Location defaultLocation = new Location(0.0D, 0.0D);
                    currentSelectedAddress.setGeometry(new Geometry(defaultLocation));
                }

                Intent intent = new Intent(getActivityContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", addressName);
                intent.putExtra("ADDRESS_LAT",
                        currentSelectedAddress.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG",
                        currentSelectedAddress.getGeometry().getLocation().getLng());
                // SINGLE_TOP reuses a radar screen that is already on top instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
                return;
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * Turns an IP lookup response into the stored current address off the main thread, then
     * refreshes the pager in onPostExecute.
     */
    private class LocationByIpTask extends AsyncTask<String, Void, Boolean> {
        String ipJson;
        LocationNetwork network;
        List<Address> addressList;

        LocationByIpTask(String json) {
            this.ipJson = json;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            network = parseLocationJson(ipJson);
            Address address =
                    ApplicationModules.getCurrentAddress(MainActivity.this.getActivityContext());
            // With no stored current address, a blank one is filled in and saved under
            // KEY_OBJECT_ADDRESS, the key onWeatherError reads.
            if (address == null) {
                address = new Address();
            }
            try {
                // Formatted as city and country joined by a comma with no space, for example
                // Oslo,Norway. A null network from unparseable JSON throws here; the catch then
                // only gives an unnamed address the current-location label, and nothing is saved.
                address.setFormatted_address(network.getCity() + "," + network.getCountry());
                address.setGeometry(new Geometry(new Location(network.getLatitude(),
                        network.getLongitude())));

                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS",
                        MainActivity.this.getActivityContext());
            } catch (Exception ex) {
                if (address.getFormatted_address() == null ||
                        address.getFormatted_address().isEmpty()) {
                    address.setFormatted_address(
                            getString(R.string.txt_current_location));
                }
            }

            // Marks current-location weather for an update whether or not parsing succeeded.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(MainActivity.this.getActivityContext(),
                    ApplicationModules.IS_NEED_UPDATE_CURRENT);

            // The list is read here in the background; onPostExecute only copies it.
            addressList =
                    ApplicationModules.getAddressList(MainActivity.this.getActivityContext());
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MainActivity.this.dismissProgress();
            // The pager reads the list on this thread, so it is refilled here, not in the background.
            addresses.clear();
            addresses.addAll(addressList);
            ensureAdItem(addresses);
            // Both tasks run this block on the main thread and lock the same static monitor.
            synchronized (syncLockKey) {
                // The first result builds the pager; later ones reset the existing adapter's pages
                // over the refilled list.
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.resetPages();
                }
                // A user-requested location moves to page 1, the first address, once; clearing the
                // flag keeps later results on the current page.
                if (viewPager != null && addresses.size() >= 2 && locationRequested) {
                    locationRequested = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updatePage(1);
                }
                if (hasWidget) {
                    selectAddress(widgetAddress);
                }
            }

            // A response that could not be parsed leaves the stored country as it was.
            if (network != null) {
                GeoPlaceStore.saveCountry(MainActivity.this, network.getCountry());
            }
        }
    }

    /**
     * Reloads the stored address list in the background for detectLocationReceiver. Unlike
     * LocationByIpTask it leaves locationRequested set, so every result moves to page 1 while the
     * flag stays set.
     */
    private class LoadAddressesTask extends AsyncTask<String, Void, Boolean> {
        List<Address> addressList;

        @Override
        protected Boolean doInBackground(String... params) {
            addressList =
                    ApplicationModules.getAddressList(MainActivity.this.getActivityContext());
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Refilled on the pager's thread, as in LocationByIpTask.
            addresses.clear();
            addresses.addAll(addressList);
            ensureAdItem(addresses);
            synchronized (syncLockKey) {
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.resetPages();
                }
                if (viewPager != null && addresses.size()
                        >= 2
                        && locationRequested) {
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updatePage(1);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            MainActivity.this.dismissProgress();
        }
    }

    /**
     * Static monitor shared by the onPostExecute blocks of both tasks.
     */
    private static String syncLockKey = "syncUpdateUI";
}
