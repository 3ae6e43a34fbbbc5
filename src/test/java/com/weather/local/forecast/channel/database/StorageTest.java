/*
 * Robolectric tests of storage helpers, each working through the application context. The first
 * shows how ApplicationModules.getAddressList combines Preference's saved rows with a
 * current-location entry; the second seeds a city list and a past search answer and checks that
 * searchLocal merges both; the third checks the time caps PreferenceHelper keeps for gift and
 * open-app ads. No server is started.
 */
package com.weather.local.forecast.channel.database;

import static com.weather.local.forecast.channel.TestSupport.names;
import static com.weather.local.forecast.channel.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.weather.local.forecast.channel.helper.GeoPlaceStore;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.search.SearchAddress;
import com.weather.local.forecast.channel.models.search.SearchAddressEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The address list, the weather caches, local search and the ad caps that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Shared by all three tests; every storage call writes through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();


    @Test
    public void addressListPutsTheCurrentPlaceFirstAndRemovesSavedOnes() {
        Preference.addDataBase(context, place("Oslo", 59.9, 10.7));
        Preference.addDataBase(context, place("Rome", 41.9, 12.5));
        // Duplicates are kept: adding the same place again appends a third row.
        Preference.addDataBase(context, place("Oslo", 59.9, 10.7));
        assertEquals(List.of("Oslo", "Rome", "Oslo"), names(ApplicationModules.getAddressList(context)));

        // With current location on but no place detected yet, an entry without geometry leads.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Address first = ApplicationModules.getAddressList(context).get(0);
        assertTrue(first.isCurrentAddress);
        assertNull(first.getGeometry());

        // The detected place is saved without the flag; it is read back as the current one.
        PreferenceHelper.saveObjectSPR(place("Hanoi,Vietnam", 21.0, 105.8), "KEY_OBJECT_ADDRESS", context);
        List<Address> list = ApplicationModules.getAddressList(context);
        assertEquals(List.of("Hanoi,Vietnam", "Oslo", "Rome", "Oslo"), names(list));
        assertTrue(list.get(0).isCurrentAddress);

        // Deleting by name takes every row of that name; an index out of range is ignored.
        Preference.removeAddressInDB(context, "Oslo");
        // Index 3 is past the one remaining row, Rome, so nothing is removed.
        Preference.removeDataBase(context, 3);
        assertEquals(List.of("Rome"), names(Preference.getAddressList(context)));
        // Removes Rome; the current place, read from KEY_OBJECT_ADDRESS, is all that remains in
        // the combined list.
        Preference.removeDataBase(context, 0);
        assertEquals(List.of("Hanoi,Vietnam"), names(ApplicationModules.getAddressList(context)));
    }

    @Test
    public void localSearchFindsEarlierAnswersAndFamousCitiesOnTheMainThread() {
        GeoPlaceStore.saveCities(context, "[{\"address_name\":\"Reykjavik, Iceland\",\"latitude\":64.1,\"longitude\":-21.9}]");
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = "Reykjanesbær, Iceland";
        entity.latitude = 63.9;
        entity.longitude = -22.5;
        SearchAddress searched = new SearchAddress();
        // Saved under the key of the query "Reykjanes"; the assertions below show searchLocal
        // still finds it for " REYK", with a different case and a leading space.
        searched.key = WeatherUtils.toKey("Reykjanes");
        searched.results = List.of(entity);
        ApplicationModules.getInstants().saveAddressSearched(context, searched);

        List<Object> answer = new ArrayList<>();
        // The callback gets the query as typed, spaces and case kept, together with the matches.
        ApplicationModules.getInstants().searchLocal(context, " REYK", (key, list) -> {
            answer.add(key);
            answer.add(list);
        });
        // Running the main looper delivers the callback that searchLocal posted there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" REYK", answer.get(0));
        List<Address> found = (List<Address>) answer.get(1);
        // The earlier search answer comes before the saved city in the result.
        assertEquals(List.of("Reykjanesbær, Iceland", "Reykjavik, Iceland"), names(found));
        assertEquals(64.1, found.get(1).getGeometry().getLocation().getLat(), 0);
    }

    @Test
    public void adsAreCappedPerInterval() {
        long now = System.currentTimeMillis();
        assertTrue(PreferenceHelper.canShowAdsGift(context));
        // A gift ad one minute ago blocks another and one three minutes ago allows it, so the gift
        // interval lies between one and three minutes.
        PreferenceHelper.saveTimeShowAdsGift(context, now - 60 * 1000L);
        assertFalse(PreferenceHelper.canShowAdsGift(context));
        PreferenceHelper.saveTimeShowAdsGift(context, now - 3 * 60 * 1000L);
        assertTrue(PreferenceHelper.canShowAdsGift(context));
        // The same three-minute gap still blocks the open-app ad, so its cap is longer than three
        // minutes.
        PreferenceHelper.saveTimeShowAdsOPA(context, now - 3 * 60 * 1000L);
        assertFalse(PreferenceHelper.canShowAdsOPA(context));
    }
}
