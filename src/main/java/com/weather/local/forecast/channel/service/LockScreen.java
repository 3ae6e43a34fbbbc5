/*
 * Draws a weather lock screen as overlay windows above other apps. onCreate inflates the layout
 * and calls ensureOverlayPermission. On API 23 and later without the permission, that call either
 * opens the settings screen (first time) or switches the feature off (later). Otherwise it
 * attaches a zero-size blocker window and a full-screen content window. Once both are attached,
 * cached weather is bound into a LockScreenPagerAdapter inside a ViewPager, and a fresh request is
 * sent for the first saved address; its reply arrives in onWeatherResult, where it is saved and
 * bound again. Swiping the SwipeLayout open or tapping most actions calls stopSelf and then
 * onDestroy, which removes both windows and stops the adapter's time tick.
 */
package com.weather.local.forecast.channel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.weather.local.forecast.channel.BaseApplication;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.adapter.LockScreenPagerAdapter;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.helper.StoreIntents;
import com.weather.local.forecast.channel.helper.NotificationPermissionChecker;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.weather.listener.ActionHandler;
import com.weather.local.forecast.channel.weather.indicator.CirclePageIndicatorLockScreen;
import com.weather.local.forecast.channel.weather.indicator.PageIndicator;
import com.flaviofaria.kenburnsview.KenBurnsView;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.PagerListener, WeatherCallback,
        ActionHandler, PageIndicator {
    /**
     * SharedPreference key recording that the user has already been sent to the overlay settings;
     * hasOverlayFlag reads it as true once it is 1 or more.
     */
    private final String overlayPermissionFlag = "FLAG_GRANT_OVERLAY_PERMISSION";
    private Context context;
    private View contentView;
    private View touchBlockerView;
    /**
     * Starts empty, with no geometry, so refreshWeather sends no request until a saved address is
     * loaded; replaced by the first entry of the address list.
     */
    private Address address = new Address();
    private CirclePageIndicatorLockScreen pageIndicator;
    private LockScreenPagerAdapter pagerAdapter;
    private KenBurnsView backgroundView;
    private ViewPager viewPager;
    private WindowManager windowManager;
    private SwipeRefreshLayout refreshLayout;
    private NotificationPermissionChecker notificationChecker;
    private SwipeLayout swipeLayout;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Entity currently shown: read from preferences in onCreate and replaced by each successful
     * LOCK_WEATHER reply.
     */
    private WeatherEntity weatherEntity;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    private boolean hasOverlayFlag() {
        return SharedPreference.getInt(context, overlayPermissionFlag, 0) >= 1;
    }

    /**
     * Returns true only after showOverlayViews has attached the views. The first time the
     * permission is missing, the settings screen opens. On a later refusal, the lock screen
     * preference is switched off, ServiceLockScreen is stopped and the unlock broadcast is sent.
     */
    public boolean ensureOverlayPermission() {
        // Below API 23 the overlay permission is granted at install, so the check is skipped and
        // the views are attached directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasOverlayPerm = RuntimePermissions.checkOverlayPermission(LockScreen.this);
            if (!hasOverlayPerm) {
                // The user was already sent to the settings once: give up on the lock screen
                if (hasOverlayFlag()) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (WeatherUtils.isServiceRunning(context, ServiceLockScreen.class)) {
                        context.stopService(new Intent(context, ServiceLockScreen.class));
                    }
                    // Listeners are told the lock screen is gone even though nothing was shown.
                    sendBroadcast(new Intent("com.weather.local.forecast.channel.unlock"));
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // Recorded after the settings screen is launched, so the next start without
                    // permission takes the branch above.
                    SharedPreference.setInt(context, overlayPermissionFlag, 1);
                }
                return false;
            }
        }
        return showOverlayViews();
    }

    /**
     * Returns false when the views could not be attached.
     */
    public boolean showOverlayViews() {
        if (!RuntimePermissions.checkOverlayPermission(LockScreen.this))
            return false;
        // The blocker window is 0 by 0 and is attached before the content window; onDestroy
        // removes them in that order.
        try {
            // From Android 8, apps may add overlay windows only as TYPE_APPLICATION_OVERLAY.
            WindowManager.LayoutParams touchBlockerParams = new WindowManager.LayoutParams(
                    0, 0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(touchBlockerView, touchBlockerParams);

            // The content window fills the screen; FLAG_NOT_TOUCH_MODAL passes touches outside it
            // to the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH reports them to it.
            WindowManager.LayoutParams contentParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // Uses the manager cached in onCreate, so onCreate must set windowManager before it
            // calls ensureOverlayPermission.
            windowManager.addView(contentView, contentParams);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notificationChecker = new NotificationPermissionChecker(context);
        // Both views must exist before ensureOverlayPermission runs, because showOverlayViews
        // attaches them.
        touchBlockerView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.activity_lock_screen, null);
        if (ensureOverlayPermission()) {
            initViews();
            // The cached entity, which may be null, is shown at once, before the network reply
            // arrives.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                    new TypeToken<WeatherEntity>() {
                    }.getType(), context);
            bindWeather(weatherEntity);
            refreshWeather();

            int apiVersion = Build.VERSION.SDK_INT;
            // API 11 to 13 only hide the status bar; from API 14 the immersive and fullscreen
            // layout flags are set together.
            if (apiVersion >= Build.VERSION_CODES.HONEYCOMB && apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (apiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            }
        } else {
            // Without the permission, or when a window could not be added, the service stops;
            // onDestroy removes a window that was attached.
            stopSelf();
        }
    }

    private void initViews() {
        swipeLayout = contentView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = contentView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = contentView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = contentView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = contentView.findViewById(R.id.indicator_lock);
        // A 5 dp radius converted to pixels: at density 3.0 this is 15 px.
        pageIndicator.setRadius(5.0f * getResources().getDisplayMetrics().density);
        // Pull-to-refresh is disabled, so the spinner appears only when refreshWeather sets it;
        // the listener covers the case where the layout is enabled.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Returning true consumes every touch on the indicator before its own handling sees it.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The pager opens on page 0, which is dismissed by a drag from the left edge.
        enableLeftSwipe();
    }

    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Registers img_background as the view pulled out from the left edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void disallowSwipeIntercept() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateSwipeDirection() {
        // Page 0 is dismissed from the left edge and page 1 from the right; any other page keeps
        // the previous setting.
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    private void refreshWeather() {
        // The spinner is turned off only by the weather callbacks, so it stays on when no request
        // is sent.
        refreshLayout.setRefreshing(true);
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses != null && !addresses.isEmpty()) {
            // Only the first saved address is used; an empty list keeps the previous address.
            address = addresses.get(0);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            if (!WeatherUtils.isNetworkAvailable(this)) {
                // Without a network only a toast is shown, and the cached weather stays on screen.
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            } else {
                new WeatherRequestManager(RequestType.LOCK_WEATHER, this).getWeatherData(
                        address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng(), 0L);
            }
        }
    }

    @Override
    public void onActionClick(View v, boolean longClick) {
        switch (v.getId()) {
            case R.id.tvDoneLock:
                // Done closes the lock screen only when its preference is off, and then also sends
                // the unlock broadcast.
                if (!preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.weather.local.forecast.channel.unlock"));
                }
                break;
            case R.id.iv_unlock:
                // stopSelf only asks the system to stop the service; calling onDestroy directly
                // removes the overlay windows right away.
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_camera_lock:
                // If the app is not running it is launched fresh. If it is running and
                // BaseApplication.getEnabled is false, MainActivity is finished and started again
                // with a cleared task; if getEnabled is true, no activity is started.
                if (!WeatherUtils.isAppRunning(context, "com.weather.local.forecast.channel")) {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage("com.weather.local.forecast.channel");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.getEnabled()) {
                        MainActivity.getInstance().finish();
                        Intent intent = new Intent(LockScreen.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_share_details_lock:
                // The windows are removed before the share or store screen is started.
                stopSelf();
                onDestroy();
                StoreIntents.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                StoreIntents.openPlayStore(context);
                break;
            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            if (contentView != null && windowManager != null) {
                // The blocker is attached first, so it goes first: if only it was attached, it
                // is still removed before removing the content view throws.
                windowManager.removeView(touchBlockerView);
                windowManager.removeView(contentView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pagerAdapter != null) {
            // The adapter exists only after bindWeather has run, that is, only when the windows
            // were attached.
            pagerAdapter.unregisterTimeTick();
        }
        super.onDestroy();
    }

    @Override
    public void onWeatherResult(RequestType requestType, final String response, String tag) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            // Only LOCK_WEATHER replies are handled; the spinner is stopped whether parsing
            // succeeds or not.
            refreshLayout.setRefreshing(false);
            weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                // The entity is stamped with the time it was received, before it is saved.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // The key joins latitude and longitude with a comma: lat 21.03 and lng 105.85
                    // give "21.03,105.85".
                    String key = address.getGeometry().getLocation().getLat() + "," +
                            address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(this, key, weatherEntity);
                }
                bindWeather(weatherEntity);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is created only once, from the first entity passed in, even if that entity is
     * null. Later calls reuse it, and the page and swipe listeners are added on that first call only.
     */
    private void bindWeather(WeatherEntity weatherEntity) {
        boolean firstBind = pagerAdapter == null;
        if (weatherEntity != null) {
            // The background image is chosen from the current conditions icon.
            int resId = WeatherUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon());
            backgroundView.setImageResource(resId);
            String addressForecast = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(LockScreen.this,
                        weatherEntity, addressForecast, this, LockScreen.this, LockScreen.this,
                        notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(LockScreen.this,
                        null, null, this, LockScreen.this, LockScreen.this,
                        notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        // Runs on every bind; on a first bind it is followed by the one-time listener setup below.
        pagerAdapter.notifyDataSetChanged();
        if (!firstBind) {
            return;
        }
        // Reached only on the first bind, so each listener is added once.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switches the dismiss edge to match the page now shown.
                updateSwipeDirection();
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe dismisses the lock screen.
                closeLockScreen();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int left, int top) {
                // Fade the pages out as the layout is swiped away
                float swipePercent = (float) (300 - Math.abs(left)) / 300.0F;
                // An offset of 0 gives alpha 1, 150 in either direction gives 0.5, and 300 gives
                // 0.
                viewPager.setAlpha(swipePercent);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // A swipe released without opening restores full opacity.
                viewPager.setAlpha(1f);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors only stop the spinner, and the cached weather stays shown.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void disallowPagerIntercept() {
        // Asks the ViewPager's ancestors, including the SwipeLayout, not to intercept the current
        // gesture, so pages can handle their own drags.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void closeLockScreen() {
        // Same teardown as the unlock action: both windows are removed at once, and the service
        // stops.
        stopSelf();
        onDestroy();
    }
}
