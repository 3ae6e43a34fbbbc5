/*
 * Keeps an ongoing notification showing the temperature and conditions for the first saved
 * address. Each handled intent keeps the service in the foreground, then refreshWeather picks the
 * address and loads its cached weather on a background task, which draws the notification. When
 * the cache is missing or older than 15 minutes, a network request starts; onWeatherResult hands
 * the reply to FetchWeatherTask, which parses it, redraws and saves it under a "lat,lng" key. The
 * refreshing flag keeps a second request from starting until the first answers or fails. The
 * fields currentWeather, address and addressText are written by refreshWeather and the tasks and
 * read by showOngoingNotification.
 */
package com.weather.local.forecast.channel.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.Currently;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import java.util.List;

public class NotificationService extends IntentService
		implements Response.ErrorListener, WeatherCallback {

	/**
	 * The parse task for the latest reply; a newer reply cancels it before starting its own.
	 */
	private FetchWeatherTask weatherTask;
	/**
	 * Written by both tasks on their background threads and read by showOngoingNotification, which
	 * draws nothing while it is null.
	 */
	private WeatherEntity currentWeather;

	/**
	 * True from the moment a request is sent until onWeatherResult, onErrorResponse or
	 * onWeatherError clears it.
	 */
	private volatile boolean refreshing = false;
	private boolean skipNextRefresh = false;

	public NotificationService() {
		super(NotificationService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotice();
		// onCreate already went foreground, so the first onHandleIntent skips repeating it and
		// later intents call it again.
		skipNextRefresh = true;
	}

	private void startForegroundNotice() {
		// 112244 is the foreground notice id, kept apart from 1122, the weather notification that
		// is cancelled and replaced elsewhere.
		NotificationScheduler.startForegroundCompat(NotificationService.this, 112244);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (skipNextRefresh) {
			skipNextRefresh = false;
		} else {
			startForegroundNotice();
		}

		refreshWeather();
	}

	/* Loads the cached weather of the first saved address */
	public void refreshWeather() {
		// Reset first so that an empty or missing address list reaches the cancel branch below.
		address = null;
		List<Address> addressList = ApplicationModules.getAddressList(this);
		if (addressList != null && !addressList.isEmpty()) {
			address = addressList.get(0);
		}
		if (address == null) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			notificationManager.cancel(1122);
			return;
		}
		// An address with no geometry loads nothing, so the last drawn notification stays as it
		// is.
		if (address != null
				&& address.getGeometry() != null
				&& address.getGeometry().getLocation() != null) {
			addressText = address.getFormatted_address();

			double latitude = address.getGeometry().getLocation().getLat();
			double longitude = address.getGeometry().getLocation().getLng();

			String addressId;
			synchronized (this) {
				// For example 21.0 and 105.8 give "21.0,105.8", the same form FetchWeatherTask
				// saves under, so the cache entry is found.
				addressId = latitude + "," + longitude;
				new LoadCachedWeatherTask(this, addressId, latitude, longitude)
						.execute("");
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showOngoingNotification() {
		// Checked before currentWeather, so turning the setting off removes the notification even
		// when no weather is loaded.
		boolean isNotificationOngoing = PreferenceHelper
				.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
		if (!isNotificationOngoing) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			notificationManager.cancel(1122);
			return;
		}

		if (currentWeather == null) {
			return;
		}

		final int NOTIFICATION_ID = 1122;

		final Currently currentConditions = currentWeather.getCurrently();
		String updateText;
		int currentTemperature;
		// The setting is stored as a string; parseBoolean yields false for null or anything but
		// "true", so Celsius is the default.
		boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper
				.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", NotificationService.this));
		if (isFahrenheit) {
			currentTemperature = (int) Math
					.round(currentConditions.getTemperature());
			updateText = currentTemperature
					+ "\u00B0F"
					+ " ("
					+ WeatherUtils.translateSummary(currentConditions.getSummary(),
					this) + ")";
			// Negative temperatures map to icon levels above the positive range
			if (currentTemperature >= -130 && currentTemperature <= -1) {
				// For example -5 becomes 145; temperatures below -130 keep their negative value.
				currentTemperature = 140 - currentTemperature;
			}
		} else {
			// The stored temperature is converted with fahrenheitToCelsius, so it is taken to be Fahrenheit.
			currentTemperature = (int) Math.round(WeatherUtils
					.fahrenheitToCelsius(currentConditions.getTemperature()));
			updateText = currentTemperature
					+ "\u00B0C"
					+ " ("
					+ WeatherUtils.translateSummary(currentConditions.getSummary(),
					this) + ")";
			// Negative temperatures map to icon levels above the positive range
			if (currentTemperature >= -60 && currentTemperature <= -1) {
				// For example -12 becomes 72.
				currentTemperature = 60 - currentTemperature;
			}
		}
		RemoteViews mContentView = new RemoteViews(this.getPackageName(),
				R.layout.custom_layout_notification);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// From Android 12 a PendingIntent must state its mutability.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder notificationBuilder;
		String CHANNEL_ID = "OngoingNotifyChannel";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d("ChannelID", CHANNEL_ID);
			// IMPORTANCE_LOW shows the notification without sound.
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
					NotificationManager.IMPORTANCE_LOW);

			notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
			manager.createNotificationChannel(notificationChannel);
		} else {
			notificationBuilder = new Notification.Builder(this);
		}

		if (isFahrenheit) {
			// The temperature is passed as the drawable level, so the icon's level list picks the
			// image for that number.
			notificationBuilder.setSmallIcon(R.drawable.temp_image_f,
					currentTemperature);
		} else {
			notificationBuilder.setSmallIcon(R.drawable.temp_image_c,
					currentTemperature);
		}

		notificationBuilder.setAutoCancel(true);

		notificationBuilder.setContentIntent(contentIntent);

		notificationBuilder.setContent(mContentView);
		notificationBuilder.setOngoing(true);

		String timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(),
				"HH:mm");
		// 24-hour time unless the 12-hour setting reads "true".
		if (isTwelveHourFormat()) {
			timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(),
					"hh:mm a");
		}

		int weatherIcon = WeatherUtils.getWeatherIcon(currentConditions.getSummary(),
				currentConditions.getIcon());

		mContentView.setTextViewText(R.id.tv_temperature_second,
				updateText);
		mContentView.setTextViewText(R.id.tv_address_second, addressText);
		mContentView.setImageViewResource(R.id.iv_large_weather, weatherIcon);
		mContentView.setImageViewResource(R.id.iv_small_weather, weatherIcon);
		mContentView.setTextViewText(R.id.tv_time_system, timeSystem);

		Notification notification = notificationBuilder.build();
		// This assignment replaces every flag the builder set, so only FLAG_NO_CLEAR and the
		// ongoing-event flag remain.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		// Reusing id 1122 replaces the previous weather notification instead of adding another.
		manager.notify(NOTIFICATION_ID, notification);
	}

	public boolean isTwelveHourFormat() {
		return Boolean.parseBoolean(PreferenceHelper
				.getStringKey("KEY_FORMAT_TIME_12H", this));
	}

	/**
	 * Reads cached weather for a "lat,lng" key off the main thread, then draws it and decides
	 * whether to fetch fresh data.
	 */
	private class LoadCachedWeatherTask extends AsyncTask<String, Void, WeatherEntity>{
		private String location;
		private Context context;
		double latitude;
		double longitude;

		public LoadCachedWeatherTask(Context context, String location, double latitude, double longitude){
			this.context = context;
			this.location = location;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected WeatherEntity doInBackground(String... args) {
			currentWeather = ApplicationModules.getInstants().getWeatherData(context, location);
			return currentWeather;
		}

		@Override
		protected void onPostExecute(WeatherEntity result) {
			onCachedWeatherLoaded(result);
		}

		protected void onCachedWeatherLoaded(WeatherEntity result){
			// Data saved 10 minutes ago gives 600000 < 900000, so no request; 20 minutes ago gives
			// 1200000 and falls through to fetch.
			if (result != null){

				showOngoingNotification();

				// 900000 ms is 15 minutes. Fresh data is only logged here.
				if (System.currentTimeMillis() - result.getUpdatedTime() < 900000L){
					DebugLog.loge("\nUse data in DB" + " - " + "Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
					return;
				}
			}
			// Missing or older data is fetched; the answer comes back through onWeatherResult.
			if (!refreshing && WeatherUtils.isNetworkAvailable(context)) {
				refreshing = true;
				// NOTIFI_TEMP_WEATHER is the type onWeatherResult checks before parsing the reply.
				new WeatherRequestManager(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this)
						.getWeatherData(latitude, longitude, 0L);
			}
		}
	}

	/* Parses downloaded data on background, refreshes the notification and caches the data */
	private class FetchWeatherTask extends AsyncTask<String, Void, Boolean> {
		private String response;
		private Context context;
		private WeatherEntity weather = null;

		FetchWeatherTask(Context context, String response) {
			this.response = response;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// A reply that fails to parse leaves the previous currentWeather, so the redraw below
			// repeats the old data.
			weather = WeatherUtils.parseWeather(response);
			if (weather != null) {
				currentWeather = weather;
			}
			showOngoingNotification();
			if (weather != null) {
				// This timestamp is what LoadCachedWeatherTask compares against its 15-minute
				// window.
				weather.setUpdatedTime(System.currentTimeMillis());
				if (address != null) {
					weather.setAddressFormatted(address.getFormatted_address());
					try {
						// The key is rebuilt from the current address in the same "lat,lng" form
						// refreshWeather reads with.
						String addressId = address.getGeometry().getLocation()
								.getLat()
								+ ","
								+ address.getGeometry().getLocation().getLng();
						ApplicationModules.getInstants().saveWeatherData(this.context, addressId, weather);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onFetchFinished(result);
		}

		protected void onFetchFinished(Boolean result) {
		}
	}


	/**
	 * Replaced by refreshWeather before any task reads it.
	 */
	private Address address = new Address();
	private String addressText;
	private PreferenceHelper preferences = new PreferenceHelper();

	@Override
	public void onWeatherResult(RequestType requestType, String result,
	                            String tag) {
		if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
			// Only the newest reply is parsed and saved.
			if (weatherTask != null) {
				weatherTask.cancel(true);
				weatherTask = null;
			}
			weatherTask = new FetchWeatherTask(this, result);
			weatherTask.execute("");
		}
		// Cleared for every request type, so any reply allows the next request.
		refreshing = false;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Clearing on failure lets the next refresh request again.
		refreshing = false;
	}

	@Override
	public void onWeatherError(RequestType requestType, int error,
	                           String errorMessage) {
		refreshing = false;
	}
}
