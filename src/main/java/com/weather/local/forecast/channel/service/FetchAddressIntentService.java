/*
 * Turns a Location extra into an address string and sends it to the caller's ResultReceiver. It
 * asks the platform Geocoder for one address and joins its lines into a full name, plus a short
 * name from the last two lines. It sends whichever one WeatherUtils.isFullAddress selects with
 * code 0, then saves both under coordinates rounded to four decimals. When the geocoder gives
 * nothing or throws, it falls back to a place saved earlier for the same rounded coordinates, or
 * sends code 1 with "No address found".
 */
package com.weather.local.forecast.channel.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.weather.local.forecast.channel.helper.GeoPlaceStore;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Read from each intent before any result is sent, so each reply goes to the receiver of the
     * current request.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {

            // With no location extra, the later getLatitude calls throw. The outermost catch then
            // ends the request without sending a result.
            Location location = intent.getParcelableExtra("com.weather.local.forecast.channel.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                receiver = intent.getParcelableExtra("com.weather.local.forecast.channel.RECEIVER");

                List<Address> addresses = null;

                // I/O or invalid-coordinate errors leave addresses null, which leads to the cached
                // lookup.
                try {
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1);
                } catch (IOException | IllegalArgumentException e) {
                }

                // The pattern keeps at most four decimals and drops trailing zeros: 21.02781 gives
                // "21.0278" and 105.5 stays "105.5". lookupCachedAddress uses the same pattern, so
                // saved and searched keys match.
                DecimalFormat df = new DecimalFormat("#.####");


                if (addresses == null || addresses.size() == 0) {
                    lookupCachedAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortAddressFragments = new ArrayList<>();

                    try {
                        // getMaxAddressLineIndex is -1 when there are no lines, which leaves the
                        // list empty. An exception partway through keeps the lines read so far.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ignored) {
                    }

                    // The short name needs more than two lines. With lines A, B, C it is "B, C";
                    // with one or two lines it stays empty.
                    if (addressFragments.size() > 2) {
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String locationName = TextUtils.join(", ", addressFragments);
                    String shortLocationName = TextUtils.join(", ", shortAddressFragments);

                    if (!WeatherUtils.isFullAddress(this))
                        sendResult(0, shortLocationName);
                    else
                        sendResult(0, locationName);

                    // Saved after the result is sent, so a later failed geocode at the same
                    // rounded spot can reuse both names.
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = locationName;
                    place.short_address_name = shortLocationName;
                    GeoPlaceStore.savePlace(this, place);
                }
            } catch (Exception e) {
                // Any other failure on the geocoding path also falls back to the saved places.
                lookupCachedAddress(location);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Looks up a saved place by the same four-decimal coordinate strings and sends its short or
     * full name, following the same setting as a live geocode.
     */
    private void lookupCachedAddress(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace place = GeoPlaceStore.findPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (place != null) {
            if (!WeatherUtils.isFullAddress(this))
                sendResult(0, place.short_address_name);
            else
                sendResult(0, place.full_address_name);
        } else {
            // Code 1 marks failure, and the receiver gets this text in place of an address.
            sendResult(1, "No address found");
        }
    }

    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.weather.local.forecast.channel.RESULT_DATA_KEY", message);
        // The message goes under RESULT_DATA_KEY, which the receiver reads for both success and
        // failure.
        receiver.send(resultCode, bundle);
    }
}
