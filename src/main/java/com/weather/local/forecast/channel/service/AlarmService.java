/*
 * Handles an alarm intent carrying HOUR_OF_DAY and shows notification 1100 with the weather for
 * one chosen address, at most once per day and hour. onHandleIntent checks the hour and minute and
 * records a slot key. refreshWeather then picks the address, posts any cached weather at once, and
 * requests fresh data when the cache is missing or older than 15 minutes. The reply reaches
 * onWeatherResult and is parsed and cached in WeatherFetchTask. The notification is then posted
 * again. The service shows its own foreground notification from onCreate.
 */
package com.weather.local.forecast.channel.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * refreshWeather sets address, formattedAddress and weather. showNotification reads them, and
     * WeatherFetchTask reads them later when the network reply arrives.
     */
    private Address address = new Address();
    private String formattedAddress;
    private WeatherEntity weather;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is being created
        startForegroundNotification();
    }

    private void startForegroundNotification() {
        // Uses notification id 112233, separate from the weather notification's 1100, so each can
        // be posted or replaced on its own.
        NotificationScheduler.startForegroundCompat(AlarmService.this, 112233);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the HOUR_OF_DAY extra are ignored.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // Today's dd/MM/yyyy text plus " 7" for hour 7. A second alarm for the same hour on
            // the same day finds this key already stored and does nothing.
            String slotKey = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
            if (hour == currentHour) {
                // Only the first five minutes of the target hour count. For hour 7, an alarm
                // handled at 7:03 passes and one at 7:06 is dropped.
                if (currentMinutes <= 5 && !SharedPreference.getString(AlarmService.this, "com.weather.local.forecast.channel.DAILY_NOTIFICATION_FLAG", "")
                        .equals(slotKey)) {
                    // The key is stored before the fetch, so the slot is used up even if the fetch
                    // fails.
                    SharedPreference.setString(AlarmService.this, "com.weather.local.forecast.channel.DAILY_NOTIFICATION_FLAG", slotKey);
                    refreshWeather();
                }
            }
        }
    }

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Posts or replaces notification 1100 from the weather field, and posts nothing while weather
     * is null. By default it shows the stored temperature after fahrenheitToCelsius, rounded. The
     * Fahrenheit branch shows the stored value rounded, for example 71.6 becomes "72°F (summary)".
     */
    private void showNotification() {
        String temperatureStr, iconText;
        int icon;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null) {
            Currently currently = weather.getCurrently();
            temperatureStr = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            // The flag is stored as a string. Only text that parses as true, such as "true" in any
            // case, switches the units; null or any other text keeps Celsius.
            if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this)))
                temperatureStr = Math.round(currently.getTemperature()) + "°F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            icon = WeatherUtils.getWeatherIcon(currently.getIcon());

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Android 8.0 and later need a channel. Creating a channel that already exists with
            // the same id leaves it unchanged, so repeating this on each call is fine.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "DailyNotifyChannel";
                NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
                Notification.Builder builder = new Notification.Builder(this, channelId);
                notificationManager.createNotificationChannel(channel);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 to
                // MainActivity. From Android 12 a PendingIntent must state its mutability.
                notificationManager.notify(1100, builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setContentTitle(formattedAddress).setContentText(temperatureStr)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(icon)
                        .build());
            } else {
                // Before Android 8.0 the builder takes no channel. The content and tap action are
                // the same as above.
                Notification.Builder builder = new Notification.Builder(this);
                notificationManager.notify(1100, builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setContentTitle(formattedAddress).setContentText(temperatureStr)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(icon)
                        .build());
            }
        }
    }

    /**
     * When KEY_CURRENT_LOCATION is on, it uses the saved current-location address; otherwise it
     * uses the first saved address. With no address, notification 1100 is cancelled and nothing is
     * fetched.
     */
    private void refreshWeather() {

        boolean isEnableCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // The field is reset first, so an address from an earlier run is not reused when none is
        // found now.
        address = null;
        if (isEnableCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> listAddress = Preference.getAddressList(this);
            if (listAddress != null && listAddress.size() != 0) {
                address = listAddress.get(0);
            }
        }
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // An address without geometry or location is skipped, and the notification is not
        // cancelled.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // The cache key is "lat,lng" built from the doubles, for example "21.0278,105.8342".
            // WeatherFetchTask builds the same key when saving.
            String data = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstants().getWeatherData(this, data);
            // Cached weather is shown right away even if stale. A fresh reply is posted over it
            // later.
            showNotification();

            // Cached data younger than 15 minutes is used as is
            if (weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 900000L) {
                // Without a network, stale or missing data is left as it is and no request is
                // sent.
                if (WeatherUtils.isNetworkAvailable(this)) {
                    WeatherRequestManager requestManager = new WeatherRequestManager(RequestType.NOTIFI_WEATHER, this);
                    requestManager.getWeatherData(lat, lng, 0L);
                }
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            }
        }
    }

    @Override
    public void onWeatherResult(RequestType requestType, String response, String tag) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    private WeatherFetchTask weatherTask;

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String messages) {

    }

    /**
     * Parses the reply off the main thread, stamps it with the current time and saves it under the
     * address's "lat,lng" key. On the main thread it then hands the result to the service and
     * posts the notification again.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        /**
         * This field shadows the service's weather field and is copied into it only in
         * onPostExecute.
         */
        WeatherEntity weather = null;
        Context context;
        String response;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        /**
         * Always returns true; onPostExecute re-posts the notification with the parsed weather,
         * and leaves the posted one when parsing produced nothing.
         */
        protected Boolean doInBackground(String... param) {
            weather = WeatherUtils.parseWeather(response);

            if (weather != null) {
                // Stamping with the fetch time makes refreshWeather treat this data as fresh for
                // the next 15 minutes.
                weather.setUpdatedTime(System.currentTimeMillis());

                if (AlarmService.this.address != null) {
                    weather.setAddressFormatted(AlarmService.this.address.getFormatted_address());

                    // A failed save is printed and ignored, and the notification is still updated.
                    try {
                        String data = AlarmService.this.address.getGeometry().getLocation().getLat() + "," + AlarmService.this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, data, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                AlarmService.this.weather = weather;
                showNotification();
            }
        }
    }
}
