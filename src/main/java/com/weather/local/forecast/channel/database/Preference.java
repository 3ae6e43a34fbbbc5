package com.weather.local.forecast.channel.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.weather.local.forecast.channel.models.Location.Address;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The addresses the user saved, in the order they were added, kept as one JSON list.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Returns a fresh copy, or null when nothing was ever saved.
     */
    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    public static synchronized void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Removes every entry with this formatted address.
     */
    public static synchronized void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        ArrayList<Address> kept = new ArrayList<>();
        for (Address address : addresses) {
            if (!Objects.equals(formattedAddress, address.getFormatted_address())) {
                kept.add(address);
            }
        }
        PreferenceHelper.saveObjectSPR(kept, KEY_ADDRESS_LIST, context);
    }

    /**
     * Removes the entry at this index of getAddressList; an index out of range is ignored.
     */
    public static synchronized void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null || position < 0 || position >= addresses.size()) {
            return;
        }
        addresses.remove(position);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
