/*
 * Refreshes home screen widgets for addresses sent in work intents and redraws them on a 30-minute
 * timer while the service lives. onHandleWork resolves the Address, from the serialized extra or
 * by id, and refreshWeatherFor checks network and screen before either starting a location lookup
 * for a current-location address with no coordinates or loading its cached weather in
 * LoadCachedWidgetTask. Cache newer than 30 minutes only triggers a redraw; otherwise an hourly
 * request tagged with the "lat,lng" key starts. onWeatherResult hands replies to
 * RefreshWeatherTask, which saves weather under the tag or turns an IP location reply into a
 * current address. A failed weather request makes LoadWidgetWeatherTask reload the cache for
 * addressId and redraw.
 */
package com.weather.local.forecast.channel.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.LocationFinder;
import com.weather.local.forecast.channel.network.WeatherRequestManager;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.helper.PermissionHelper;
import com.weather.local.forecast.channel.widgets.WidgetStore;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.LocationNetwork;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import java.lang.reflect.Type;

public class WidgetService extends JobIntentService implements Handler.Callback,
		WeatherCallback {

	/**
	 * Timer messages arrive in handleMessage through this callback.
	 */
	private Handler refreshHandler = new Handler(this);
	private final int refreshMessageId = 0x16;// 22

	private Context context;
	private WeatherRequestManager weatherRequestManager;
	private RefreshWeatherTask refreshTask;

	private LocationFinder locationHelper;

	/**
	 * Key of the address most recently looked up or fetched; onWeatherError reloads the cache for
	 * this key.
	 */
	String addressId;

	/**
	 * The latest cache load; a repeated refresh of the same address cancels it.
	 */
	LoadCachedWidgetTask cacheTask = null;
	LoadWidgetWeatherTask dbLoadTask = null;

	/**
	 * Enqueues refresh work for this service
	 */
	public static void startRefreshService(Context context, Intent intent) {
		try {
			// Every enqueue for this service uses job id 189400; a failure to enqueue is printed
			// and the refresh skipped.
			enqueueWork(context, WidgetService.class, 189400, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		this.locationHelper = new LocationFinder(this);
		this.weatherRequestManager = new WeatherRequestManager(this);
		// 1800000 ms is 30 minutes until the first timed widget redraw.
		rescheduleRefresh(1800000L);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			try {
				Bundle extras = intent.getExtras();
				// Intents without this extra are ignored.
				if (extras.containsKey("com.weather.local.forecast.channelWIDGET_REFRESH")) {

					Address address = (Address)extras.getSerializable( "ADDRESS_ENTITY" );

					// The serialized address takes priority. The addressId field is set here on
					// this fallback path, and to the fetched key when a fetch starts.
					if (address == null){
						addressId = extras.getString("ADDRESS_ENTITY_ID");
						address = WeatherUtils.getAddressById(this.context, addressId);
					}
					if (address != null) {
						DebugLog.logd("WIDGET_REFRESH MANUAL: "
								+ address.getFormatted_address());
						refreshWeatherFor(address);
					}
				}
			} catch (Exception e) {
				// Any failure, such as an extra of the wrong type, is logged and the intent
				// dropped.
				DebugLog.loge(e);
			}
		}
	}

	@Override
	public boolean onStopCurrentWork() {
		// Returning true asks JobIntentService to reschedule the unfinished work.
		cancelRefresh();
		return true;
	}

	/**
	 * Loads cached weather for a "lat,lng" key and either redraws widgets from it or starts a
	 * fetch.
	 */
	private class LoadCachedWidgetTask extends AsyncTask<String, Void, WeatherEntity>{
		private String location;
		private Context context;
		private double latitude;
		private double longitude;

		public LoadCachedWidgetTask(Context context, String location, double latitude, double longitude){
			this.context = context;
			this.location = location;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected WeatherEntity doInBackground(String... args) {
			return ApplicationModules.getInstants().getWeatherData(this.context, this.location);
		}

		@Override
		protected void onPostExecute(WeatherEntity result) {
			onCachedWeatherLoaded(result);
		}

		protected void onCachedWeatherLoaded(WeatherEntity result){

			// A zero latitude or longitude counts as no position, so nothing is drawn or fetched.
			if (latitude == 0 || longitude == 0){
				return;
			}

			// Data saved 20 minutes ago (1200000 ms) is fresh and only redraws; at 40 minutes
			// (2400000 ms) a fetch starts.
			if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 1800000L){
				WidgetStore.clearAddressId(WeatherUtils.getAddressKey(latitude, longitude));

				// The redraw is posted on the main looper and runs 1000 ms later.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						WeatherUtils.updateWidgets(WidgetService.this.context);
					}
				}, 1000);
			}else {
				// Stored so onWeatherError can reload this key if the fetch fails.
				addressId = latitude + "," + longitude;

				// A manager per fetch: the tag is read when the reply comes, so a shared one
				// retagged by the next place would save this place's reply under that place's key.
				weatherRequestManager = new WeatherRequestManager(WidgetService.this);
				weatherRequestManager.setTag(addressId);

				// Refresh data
				weatherRequestManager.getHourlyWeatherData(latitude, longitude, 0L);
			}
		}
	}

	public void refreshWeatherFor(Address address) {

		boolean isNetWork = UtilsLib.isNetworkConnect(context);

		// Offline, nothing is loaded or fetched.
		if (!isNetWork) {
			return;
		}

		if (address == null) {
			return;
		}

		DebugLog.logd("address_id: " + address.getFormatted_address());

		// Stays true if PowerManager fails, so the refresh still runs.
		boolean isScreenOn = true;
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				isScreenOn = pm.isInteractive();
			} else {
				isScreenOn = pm.isScreenOn();
			}

		} catch (Exception e) {

		}

		// With the screen off no refresh starts; the 30-minute timer still redraws.
		if (!isScreenOn) {
			return;
		}

		// A current-location address without geometry has no coordinates, so a location lookup is
		// started instead, and LocationService is queued only with location permission.
		if (address.isCurrentAddress && (address.getGeometry() == null)) {
			locationHelper.findLocation(this.context);

			if (PermissionHelper.getInstance().hasLocationPermission(this.context)) {
				Intent intent = new Intent(context, LocationService.class);
				LocationService.enqueueWork(context, intent);
			}
		}else {

			double latitude = address.getGeometry().getLocation().getLat();
			double longitude = address.getGeometry().getLocation().getLng();

			String addressId = latitude + "," + longitude;

			// Tasks for other addresses keep running, so several places can load at once.
			if (cacheTask != null && addressId.equals(cacheTask.location)) {
				// A cancelled task skips onPostExecute, so a repeated refresh of the same address
				// redraws widgets once; the tasks of other addresses run on.
				cacheTask.cancel(true);
			}

			cacheTask = new LoadCachedWidgetTask(this, addressId, latitude, longitude);
			cacheTask.execute("");

		}

	}

	@Override
	public void onWeatherResult(RequestType requestType, String result,
			String tag) {
		// Only an older response for the same key is dropped; other keys' tasks still save.
		if (refreshTask != null && tag.equals(refreshTask.locationKey)) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// The tag argument becomes the key the weather is cached under.
		refreshTask = new RefreshWeatherTask(requestType, this, result,
				tag);
		refreshTask.execute("");

		// This runs right after execute; the widgets read the cache in AsyncTasks queued behind
		// RefreshWeatherTask on the same serial executor, so they read the saved weather.
		WeatherUtils.updateWidgets(context);
	}

	/**
	 * Returns null on any parse failure, which the CURRENT_LOCATION_IP branch below has to handle.
	 */
	private LocationNetwork parseLocationJson(String result) {
		try {
			Gson gson = new Gson();
			JsonObject json = gson.fromJson(result, JsonObject.class);
			Type type = new TypeToken<LocationNetwork>() {
			}.getType();
			return gson.fromJson(json, type);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return null;
	}

	private class LoadWidgetWeatherTask extends
			AsyncTask<String, Void, WeatherEntity> {
		private String location;
		private Context context;

		public LoadWidgetWeatherTask(Context context, String location) {
			this.context = context;
			this.location = location;
		}

		@Override
		protected WeatherEntity doInBackground(String... args) {
			return ApplicationModules.getInstants().getWeatherData(this.context,
					this.location);
		}

		@Override
		protected void onPostExecute(WeatherEntity result) {
			onWeatherLoaded(result);
		}

		/**
		 * Reached after a failed fetch, so widgets are redrawn from whatever the cache holds.
		 */
		protected void onWeatherLoaded(WeatherEntity result) {
			if (result == null) {
				// A key with no cached weather is marked pending; a later successful save removes
				// the mark.
				WidgetStore.pendingAddressKeys.add(location);
			}
			WidgetStore.clearAddressId(location);
			WeatherUtils.updateWidgets(WidgetService.this.context);
		}
	}

	@Override
	public void onWeatherError(RequestType requestType, int error,
			String errorMessage) {
		// Errors of other request types are ignored.
		if (requestType.equals(RequestType.WEATHER_REQUEST)) {
			if (dbLoadTask != null) {
				dbLoadTask.cancel(true);
			}
			// The key of the failed fetch is the one its request was tagged with.
			dbLoadTask = new LoadWidgetWeatherTask(this, addressId);
			dbLoadTask.execute("");
		}
	}

	/* Handles a response on background: caches weather data or stores the address found by IP */
	private class RefreshWeatherTask extends AsyncTask<String, Void, Boolean> {
		private String response;
		private RequestType requestType;
		private String locationKey;

		private Context context;
		private WeatherEntity weather = null;

		RefreshWeatherTask(RequestType requestType, Context context, String response, String locationKey) {
			this.requestType = requestType;
			this.response = response;
			this.locationKey = locationKey;

			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... args) {

			// Reply types other than these two are ignored.
			if (requestType.equals(RequestType.WEATHER_REQUEST)){
				weather = WeatherUtils.parseWeather(response);

				if (weather != null) {
					weather.setUpdatedTime(System.currentTimeMillis());
					// A null tag skips saving but still clears the address id and pending mark.
					if (locationKey != null) {
						ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, locationKey, weather);
					}

					WidgetStore.clearAddressId(locationKey);
					if (WidgetStore.pendingAddressKeys.contains(locationKey)) {
						WidgetStore.pendingAddressKeys.remove(locationKey);
					}
				}
			}else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)){

				// A null or malformed reply makes the calls below throw; the catch then names the
				// address with a string resource and leaves it without geometry, so
				// refreshWeatherFor takes the location-lookup branch.
				LocationNetwork locationNetwork = parseLocationJson(response);

				Address currentAddress = new Address();
				currentAddress.isCurrentAddress = true;
				try {
					currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
					currentAddress.setGeometry(new Geometry(new com.weather.local.forecast.channel.models.Location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
					PreferenceHelper.saveObjectSPR(currentAddress,
							"KEY_OBJECT_ADDRESS", context);

					// Marks the current-location weather as needing an update.
					PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
				} catch (Exception e) {
					currentAddress
							.setFormatted_address( context.getString( R.string.txt_advertisement ) );
				}
				refreshWeatherFor( currentAddress );
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onRefreshFinished(result);
		}

		/**
		 * Called on the main thread after the background work; it does nothing.
		 */
		protected void onRefreshFinished(Boolean result) {
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Stops the timer so no redraw fires after the service ends.
			cancelRefresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void cancelRefresh() {
		if (this.refreshHandler != null) {
			this.refreshHandler.removeMessages(this.refreshMessageId);
		}
	}

	public void rescheduleRefresh(long delayMillis) {
		if (this.refreshHandler == null) {
			this.refreshHandler = new Handler(this);
		}
		// Removing first keeps a single pending timer message however often this is called.
		this.refreshHandler.removeMessages(this.refreshMessageId);
		Message m = new Message();
		m.what = this.refreshMessageId;
		this.refreshHandler.sendMessageDelayed(m, delayMillis);
	}

	@Override
	public boolean handleMessage(Message m) {

		if (m.what == this.refreshMessageId) {
			// Each tick redraws and, once onCreate has set context, schedules the next tick 30
			// minutes later.
			WeatherUtils.updateWidgets(context);
			if (this.context != null) {
				this.rescheduleRefresh(1800000L);
			}
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

}
