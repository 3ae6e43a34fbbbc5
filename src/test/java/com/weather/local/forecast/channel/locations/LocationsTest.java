/*
 * Drives the location screens under Robolectric against a local test server that runs for each
 * test: the search screen, the My locations list and the home pager they return to. Each test
 * seeds saved places through Preference and builds the activities directly. Results are passed
 * between activities by hand, using the started intent taken from the shadow and receiveResult.
 * Searches run off the main thread after a debounce, so typing goes through type, which polls
 * until the expected rows appear. Rows are read by shownTexts, which lays the list out and
 * collects one TextView per child.
 */
package com.weather.local.forecast.channel.locations;

import static com.weather.local.forecast.channel.TestSupport.names;
import static com.weather.local.forecast.channel.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.MyLocationActivity;
import com.weather.local.forecast.channel.activities.SearchLocationActivity;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.GeoPlaceStore;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.search.SearchAddress;
import com.weather.local.forecast.channel.models.search.SearchAddressEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Search and add a location; manage my locations. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * Robolectric's application context, through which every saved place, cached search and
     * preference the tests seed or read goes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started first so geocoding and forecast requests made by the screens have something to
        // answer them; the timeout test stops it early itself.
        TestSupport.startServer();
        // MainActivity stores the famous cities from the asset at start.
        GeoPlaceStore.saveCities(context, WeatherUtils.readAssetJson(context, "Famous_Cities"));
    }

    @After
    public void tearDown() {
        // Also runs after the timeout test, which has already stopped the server within the test.
        TestSupport.stopServer();
    }


    /**
     * A ListView or RecyclerView creates its child views only during layout, so the list is
     * measured and laid out at a fixed 1080 by 1920 px first; without this getChildCount stays 0
     * and the result is empty. Only rows that fit that screen exist, so for long lists the size is
     * the number visible, not the adapter count. Every child must hold a TextView with textId, or
     * findViewById gives null and getText throws.
     */
    private static List<String> shownTexts(ViewGroup list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Types text and waits until the search it starts (400 ms debounce on another thread) is shown. */
    private static void type(EditText input, String text, BooleanSupplier shown) throws InterruptedException {
        // setText fires the screen's text watcher; waitFor is given up to 10000 ms for the check
        // to become true, and the failure message names the searched text.
        input.setText(text);
        assertTrue("search for " + text, TestSupport.waitFor(shown, 10000));
    }

    @Test
    public void searchAndAddLocation() throws Exception {
        // One saved place, so the list is not empty and an added place comes second in insertion
        // order.
        Preference.addDataBase(context, place("London, United Kingdom", 51.5074, -0.1278));
        MyLocationActivity myLocations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        // The add button starts the search screen for a result; its intent is kept so the search
        // activity is built with it and the result can be handed back later against the same
        // intent.
        myLocations.findViewById(R.id.ll_add_location).performClick();
        Intent searchIntent = shadowOf(myLocations).getNextStartedActivityForResult().intent;
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, searchIntent).setup().get();
        ListView results = search.findViewById(R.id.lv_search_location);
        EditText input = search.findViewById(R.id.et_search_location);

        // A famous city is found locally.
        type(input, "pari", () -> List.of("Paris, France").equals(shownTexts(results, R.id.tv_info_location_search)));

        // Nothing local: the server's geocoding answers and its results are shown.
        type(input, "reykja", () -> List.of("Reykjavik, Iceland").equals(shownTexts(results, R.id.tv_info_location_search)));
        // Once the server's rows are in, the progress bar must be hidden again.
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());

        // Tapping the first row saves it and finishes with RESULT_OK; the saved list keeps
        // insertion order, so Reykjavik follows London.
        results.getChildAt(0).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(List.of("London, United Kingdom", "Reykjavik, Iceland"), names(Preference.getAddressList(context)));

        // Back in My locations the list reloads; the earlier server answer is now found locally.
        shadowOf(myLocations).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // receiveResult hands the search result to My locations the way the system would, and the
        // reloaded list must show both places.
        assertEquals(List.of("London, United Kingdom", "Reykjavik, Iceland"),
                shownTexts(myLocations.findViewById(R.id.rv_my_location), R.id.tvInfoLocation));
        // Built without an intent as a fresh search; upper-case REYK must still match the answer
        // the server gave earlier, so the local lookup ignores case.
        SearchLocationActivity again = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        type(again.findViewById(R.id.et_search_location), "REYK", () -> List.of("Reykjavik, Iceland")
                .equals(shownTexts(again.findViewById(R.id.lv_search_location), R.id.tv_info_location_search)));
    }

    @Test
    public void searchRules() throws Exception {
        Preference.addDataBase(context, place("London, United Kingdom", 51.5074, -0.1278));
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        ListView results = search.findViewById(R.id.lv_search_location);
        EditText input = search.findViewById(R.id.et_search_location);

        // Emptied text clears the list at once.
        type(input, "pari", () -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // Emptying the field must clear the adapter at once, without the debounce, since the
        // assertion that follows does not wait.
        input.setText("");
        assertEquals(0, results.getAdapter().getCount());

        // At most 50 results are shown.
        SearchAddress earlier = new SearchAddress();
        // A cached search under the key zz with 60 entries; typing zz then expects exactly 50 rows
        // in the adapter, not 60.
        earlier.key = "zz";
        earlier.results = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            SearchAddressEntity entity = new SearchAddressEntity();
            entity.address_name = "Zz " + i;
            earlier.results.add(entity);
        }
        // Stored in the same cache the server answers go to, so zz is found locally with no
        // request.
        ApplicationModules.getInstants().saveAddressSearched(context, earlier);
        type(input, "zz", () -> results.getAdapter().getCount() == 50);

        // Offline: no request, only a toast, whether from no local hit or the search key.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, reykja has no local hit and the expected outcome is the
        // network_not_found toast rather than a request, with the progress bar left hidden.
        type(input, "reykja", () -> context.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        // Cleared so the next check sees only a toast raised by the search key, not the one left
        // from typing.
        ShadowToast.reset();
        // IME_ACTION_SEARCH is the keyboard's search key; offline it too gives only the toast and
        // leaves the list empty.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.getAdapter().getCount());

        // The close button first clears the text.
        search.findViewById(R.id.iv_close).performClick();
        assertEquals("", input.getText().toString());

        // A name already saved (in other case) is not added twice and no result is given.
        type(input, "LONDON", () -> !shownTexts(results, R.id.tv_info_location_search).isEmpty());
        // London is already saved; tapping it still finishes the screen, but with RESULT_CANCELED
        // and the saved list unchanged.
        results.getChildAt(0).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals(List.of("London, United Kingdom"), names(Preference.getAddressList(context)));
    }

    @Test
    public void aServerSearchThatTimesOutShowsTheSavedResultsForItsText() throws Exception {
        SearchAddress earlier = new SearchAddress();
        // Cached under WeatherUtils.toKey of the same text the test types, so this entry is what
        // the search can fall back to for Reykjavik.
        earlier.key = WeatherUtils.toKey("Reykjavik");
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = "Reykjavik, Iceland";
        earlier.results = List.of(entity);
        ApplicationModules.getInstants().saveAddressSearched(context, earlier);
        // The server does not answer.
        TestSupport.stopServer();
        // Built after the server is stopped, so the request sent by the search key gets no answer.
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        ListView results = search.findViewById(R.id.lv_search_location);
        EditText input = search.findViewById(R.id.et_search_location);
        // The search key sends the text to the server before its local search runs.
        input.setText("Reykjavik");
        // The 15000 ms wait is longer than the 10000 ms used when typing, leaving time for the
        // unanswered request to give up before the saved row appears.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(TestSupport.waitFor(() -> List.of("Reykjavik, Iceland")
                .equals(shownTexts(results, R.id.tv_info_location_search)), 15000));
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void tappedPlaceOpensOnHome() throws Exception {
        // Saved as the string "true" through saveStringSPR before MainActivity is built, so the
        // home screen starts with this setting.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        // Four places in order; after Tokyo is deleted, Berlin is list row 2, and the assertions
        // below expect it as pager item 3.
        Preference.addDataBase(context, place("London, United Kingdom", 51.5074, -0.1278));
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
        Preference.addDataBase(context, place("Berlin, Germany", 52.52, 13.405));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A supplier that is never true makes waitFor a plain 5000 ms pause for the home screen's
        // start-up work.
        TestSupport.waitFor(() -> false, 5000);

        // The toolbar title opens My locations for a result with request code 110; that intent is
        // used both to build the activity and to deliver its result.
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, opened.requestCode);
        MyLocationActivity myLocations = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup().get();
        RecyclerView list = myLocations.findViewById(R.id.rv_my_location);
        assertEquals(List.of("London, United Kingdom", "Paris, France", "Tokyo, Japan", "Berlin, Germany"),
                shownTexts(list, R.id.tvInfoLocation));

        // With the list changed, the home pager is rebuilt before it jumps to the tapped place.
        list.getChildAt(2).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog click queued on the main looper before the rows are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("London, United Kingdom", "Paris, France", "Berlin, Germany"), shownTexts(list, R.id.tvInfoLocation));
        // Row 2 is Berlin after the delete; tapping it finishes My locations with its result.
        list.getChildAt(2).performClick();
        assertTrue(myLocations.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(myLocations).getResultCode(), shadowOf(myLocations).getResultIntent());
        // A 500 ms pause for home to handle the result before the pager is checked.
        TestSupport.waitFor(() -> false, 500);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        // The fragment for item 3 is taken from the pager's adapter so its own view can be read.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
        // Polls up to 10 s until the temperature is an optional minus sign followed by digits,
        // which happens only once a forecast is shown.
        assertTrue(TestSupport.waitFor(() -> ((TextView) page.findViewById(R.id.tvTemperature)).getText().toString().matches("-?\\d+"), 10000));
        // The forecast cache key is Berlin's latitude and longitude joined by a comma, the values
        // it was saved with above.
        assertNotNull(ApplicationModules.getInstants().getWeatherData(context, "52.52,13.405"));
        assertEquals("Berlin, Germany", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void manageRules() throws Exception {
        Preference.addDataBase(context, place("London, United Kingdom", 51.5074, -0.1278));
        MyLocationActivity myLocations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView list = myLocations.findViewById(R.id.rv_my_location);
        // Called only for the layout it performs, so the RecyclerView has child rows to click.
        shownTexts(list, R.id.tvInfoLocation);

        // Delete asks first; Cancel keeps the place.
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        // The delete icon opens a confirm dialog; the negative button must leave the one place
        // saved.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Preference.getAddressList(context).size());
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preference.getAddressList(context).isEmpty());
        // After confirming, both storage and the shown list are empty.
        assertTrue(shownTexts(list, R.id.tvInfoLocation).isEmpty());

        // No place and current location off: leaving is refused.
        myLocations.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back with no place and current location off is refused: the activity stays open and
        // shows txt_detele_back.
        assertFalse(myLocations.isFinishing());
        assertEquals(context.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        // Current location on: leaving is allowed and reports the change.
        myLocations.findViewById(R.id.tg_current_location).performClick();
        // The toggle turns KEY_CURRENT_LOCATION on; back then finishes and the result carries
        // KEY_ADDRESS_LIST_BE_CHANGED, as the list was changed by the delete.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        myLocations.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(myLocations.isFinishing());
        assertTrue(shadowOf(myLocations).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }
}
