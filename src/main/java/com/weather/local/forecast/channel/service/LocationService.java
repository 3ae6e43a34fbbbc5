/*
 * Gets a device location through the Play services fused location client, turns it into an
 * address, saves that address and sends a broadcast when the lookup ends. Work enqueued through
 * enqueueWork makes onHandleWork connect the client; onConnected asks for a single high-accuracy
 * fix, and onLocationChanged stores it in lastLocation and starts FetchAddressIntentService. That
 * service answers through AddressResultReceiver, whose AddressResultTask either saves the
 * on-device address or falls back to a web geocode request via VolleyRequester. The web reply
 * comes back through onWeatherResult, and GeocodeTask parses it, saves the address and records a
 * GeoPlace. providerReceiver reconnects when GPS is switched on; on any other provider change it
 * re-resolves the address of lastLocation.
 */
package com.weather.local.forecast.channel.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.UrlBuilder;
import com.weather.local.forecast.channel.network.VolleyRequester;
import com.weather.local.forecast.channel.network.WeatherCallback;
import com.weather.local.forecast.channel.helper.GeoPlaceStore;
import com.weather.local.forecast.channel.helper.NotificationScheduler;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.models.CurrentLocation.AddressLocation;
import com.weather.local.forecast.channel.models.CurrentLocation.Components;
import com.weather.local.forecast.channel.models.CurrentLocation.CurrentLocation;
import com.weather.local.forecast.channel.models.GeoPlace;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocationService extends JobIntentService
        implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, WeatherCallback {
    /**
     * Set by requestAddress and cleared when AddressResultTask starts; while it is true, every new
     * connection sends the address request again, so a lookup cut off by a reconnect is retried.
     */
    protected boolean isFetchingAddress = false;
    /**
     * Latest fix from the fused provider. It is sent as the location extra to
     * FetchAddressIntentService, and both save paths read their coordinates from it.
     */
    protected Location lastLocation;
    /**
     * Built in onCreate on a Handler, so results from FetchAddressIntentService are delivered on
     * that Handler's looper.
     */
    private LocationService.AddressResultReceiver addressReceiver;
    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * Only the most recent task of each kind is referenced; a new result cancels the previous task
     * before replacing it.
     */
    private LocationService.AddressResultTask addressResultTask;
    private LocationService.GeocodeTask geocodeTask;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Registered in onCreate for provider changes. With GPS on, the client is reconnected, which
     * requests a fresh fix; otherwise only the address of the last fix is looked up again, if
     * there is one.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectLocationClient();
            } else {
                onProviderStateChanged();
            }
        }
    };

    /**
     * JobIntentService groups work by this job ID, so every enqueue for this service must pass the
     * same value. Exceptions from enqueueing are printed and not rethrown, so callers never see
     * the failure.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            enqueueWork(context, LocationService.class, 179654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is its own context; the inner tasks and callbacks use this field.
        context = this;
        addressReceiver = new LocationService.AddressResultReceiver(new Handler());
        buildGoogleApiClient();
        // Pairs with unregisterReceiver in onDestroy.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * googleApiClient stays null when the availability check returns anything but SUCCESS, so callers
     * test for null before using it. A thrown exception sends the service broadcast instead of
     * propagating.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(LocationService.this)
                        .addOnConnectionFailedListener(LocationService.this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * A live connection is dropped first so that connect() always leads to a new onConnected and
     * therefore a new location request. The client is rebuilt here if Play services were
     * unavailable when onCreate ran.
     */
    private void connectLocationClient() {
        disconnectLocationClient();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate before the client is disconnected.
        unregisterReceiver(providerReceiver);
        disconnectLocationClient();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The work only starts a connection; the result arrives later through onConnected and the
        // location and address callbacks, not inside this method.
        connectLocationClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // context is set in onCreate; without it no request is made.
        if (context == null) {
            return;
        }
        try {
            if (hasLocationPermission(context)) {
                // setNumUpdates(1) limits each connection to a single fix; the 10 s interval and 1
                // s fastest interval only govern when that single fix may arrive.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Runs whether or not permission was granted, so a pending lookup is retried with the
            // current lastLocation.
            if (isFetchingAddress) {
                requestAddress();
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        // Both fine and coarse permissions must be granted; holding only coarse returns false, and
        // no fix is requested.
        int fineLocationState = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocationState = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        return fineLocationState == PackageManager.PERMISSION_GRANTED && coarseLocationState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects straight away; the new onConnected requests another fix.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectLocationClient();
        // A failed connection ends with the same broadcast as a finished lookup, so listeners get
        // one signal either way.
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored and lastLocation keeps its previous value.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    private void onProviderStateChanged() {
        // Without an earlier fix there is nothing to resolve, so the change is ignored.
        if (lastLocation != null) {
            requestAddress();
        }
    }

    public boolean isGpsEnabled() {
        try {
            // Any exception here reports GPS as off, which sends providerReceiver down the
            // onProviderStateChanged branch.
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private void fetchAddressFromLatLng(double lat, double lng) {
        try {
            // Without a network no request is sent, and this path sends no broadcast.
            if (WeatherUtils.isNetworkAvailable(this)) {
                // The reply returns through onWeatherResult or onWeatherError tagged
                // RequestType.ADDRESS_DETAILS, the type both callbacks filter on.
                new VolleyRequester().requestWeather(UrlBuilder.buildGeocodeUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A transport error also ends the lookup with the broadcast.
        broadcastLocationUpdate();
    }

    @Override
    public void onWeatherResult(RequestType requestType, final String response, String tag) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                // A parse of an earlier response that is still running is cancelled before the
                // newer response is parsed.
                if (geocodeTask != null) {
                    geocodeTask.cancel(true);
                    geocodeTask = null;
                }
                geocodeTask = new LocationService.GeocodeTask(this, response);
                geocodeTask.execute("");
            } else {
                // An empty reply still ends the lookup for the listeners.
                broadcastLocationUpdate();
            }
        }
    }

    /**
     * Puts the state before the country, in either list order. A state "Ontario" and a country
     * "Canada" give "Ontario, Canada"; either one alone gives just its name.
     */
    private String formatAddress(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            StringBuilder addr = new StringBuilder();
            ArrayList<Components> list = addressLocation.address_components;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).types.contains("administrative_area_level_1")) {
                    addr.insert(0, addr.length() > 0 ? list.get(i).long_name + ", " : list.get(i).long_name);
                }
                if (list.get(i).types.contains("country")) {
                    addr.append(addr.length() > 0 ? ", " : "").append(list.get(i).long_name);
                }
            }
            // With neither a state nor a country component the result is an empty string.
            return addr.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            // When reading the components throws, for example on a null list, the full formatted
            // address is used instead.
            return addressLocation.getFormatted_address();
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        // Errors for other request types are ignored here.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    private void broadcastLocationUpdate() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    private CurrentLocation parseLocation(String s) {
        try {
            Gson gson = new Gson();
            // JSON is parsed in two steps: first into a JsonObject, then mapped onto
            // CurrentLocation. Malformed input throws, and the method returns null, which
            // GeocodeTask handles as a response with no results.
            return gson.fromJson(gson.fromJson(s, JsonObject.class), new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public void requestAddress() {
        // Set before the service starts so that a reconnect in the meantime repeats the request.
        isFetchingAddress = true;
        startAddressService();
    }

    protected void startAddressService() {
        try {
            // The receiver and lastLocation are passed as extras; the service replies through
            // addressReceiver with a result code and a bundle that holds the text under
            // RESULT_DATA_KEY.
            Intent addressServiceIntent = new Intent(this, FetchAddressIntentService.class);
            addressServiceIntent.putExtra("com.weather.local.forecast.channel.RECEIVER", addressReceiver);
            addressServiceIntent.putExtra("com.weather.local.forecast.channel.LOCATION_DATA_EXTRA", lastLocation);
            // A failure to start the service is swallowed, and no broadcast is sent for it.
            context.startService(addressServiceIntent);
        } catch (Exception e) {
        }
    }

    public void updateOngoingNotification() {
        // Widgets are refreshed every time an address is saved; the ongoing notification is
        // restarted only when its preference is on.
        WeatherUtils.updateWidgets(context);
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            startNotificationService();
        }
    }

    private void startNotificationService() {
        // The alarm is scheduled before the notification service is started for the current data.
        NotificationScheduler.scheduleNotificationAlarm(this);
        Intent serviceIntent = new Intent(this, NotificationService.class);
        startService(serviceIntent);
    }

    private class AddressResultTask extends AsyncTask<String, String, Boolean> {
        int resultCode;
        Bundle resultData;

        AddressResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Cleared first, so reconnects from now on no longer repeat the address request.
            isFetchingAddress = false;
            String addressStr = resultData.getString("com.weather.local.forecast.channel.RESULT_DATA_KEY");
            // Without a fix the result is dropped and no broadcast is sent.
            if (lastLocation != null) {
                // 0 means the address service resolved the location; otherwise fall back to the web lookup
                if (resultCode == 0) {
                    if (addressStr != null && !addressStr.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(addressStr);
                        Geometry geometry = new Geometry(new com.weather.local.forecast.channel.models.Location.Location(lastLocation.getLatitude(),
                                lastLocation.getLongitude()));
                        address.setGeometry(geometry);
                        // The address is saved and the current weather is flagged for update
                        // before the broadcast, so receivers read the new address.
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        updateOngoingNotification();
                    } else {
                        // A success code with empty text also falls back to the web geocode.
                        fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressStr);
                    fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }

    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cancels the task for any earlier result before starting one for this result.
            if (addressResultTask != null) {
                addressResultTask.cancel(true);
                addressResultTask = null;
            }
            addressResultTask = new LocationService.AddressResultTask(resultCode, resultData);
            addressResultTask.execute("");
        }
    }

    private class GeocodeTask extends AsyncTask<String, String, Boolean> {
        private String response;
        private Context context;

        GeocodeTask(final Context context, final String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            CurrentLocation currentLocation = parseLocation(response);
            // A null parse or an empty results list ends the lookup with the broadcast and returns
            // false.
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }
            // Exceptions in this block are swallowed; one thrown before sendBroadcast means
            // listeners get no signal from this path.
            try {
                String addressStr = currentLocation.getResults().get(0).getFormatted_address();
                String addressStrShort = formatAddress(currentLocation.getResults().get(0));
                // When the full-address setting is off, the short state and country form replaces
                // the geocoder's formatted text.
                if (!WeatherUtils.isFullAddress(context)) addressStr = addressStrShort;
                // Coordinates come from the device fix, not from the geocoder's geometry.
                Geometry geometry = new Geometry(new com.weather.local.forecast.channel.models.Location.Location(lastLocation.getLatitude(),
                        lastLocation.getLongitude()));
                Address address = new Address();
                address.setFormatted_address(addressStr);
                address.setGeometry(geometry);
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                Intent intent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intent);
                updateOngoingNotification();

                WeatherUtils.updateWidgets(context);
                // Keeps at most four decimals and drops trailing zeros: 21.028511 becomes
                // "21.0285" and 105.80417 becomes "105.8042".
                DecimalFormat df = new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(lastLocation.getLatitude());
                geoPlace.longitude = df.format(lastLocation.getLongitude());
                geoPlace.full_address_name = addressStr;
                geoPlace.short_address_name = addressStrShort;
                // The place is saved with both the full and the short name, whichever one was
                // shown.
                GeoPlaceStore.savePlace(context, geoPlace);
            } catch (Exception ignored) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }
}
