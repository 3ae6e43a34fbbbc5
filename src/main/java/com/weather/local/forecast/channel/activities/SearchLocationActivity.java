/*
 * Searches addresses as the user types. Text passes through a 400 ms debounce to a local search of
 * earlier results. A query with no local hits, the keyboard's search action, or a tap on the
 * recent label sends a geocode request through VolleyRequester. If the server does not answer
 * within 10 seconds, the local search runs again as a fallback. Server answers are parsed with
 * Gson and saved through ApplicationModules, and they are shown only if they still match the box.
 * Picking a result adds it to the saved address list when no saved address has the same formatted
 * address (ignoring case), and returns it with RESULT_OK.
 */
package com.weather.local.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.adapter.SearchLocationAdapter;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.ResultSearch;
import com.weather.local.forecast.channel.models.search.SearchAddress;
import com.weather.local.forecast.channel.models.search.SearchAddressEntity;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.UrlBuilder;
import com.weather.local.forecast.channel.network.VolleyRequester;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemClickListener {

    private ImageView closeButton;
    private EditText searchInput;
    private ListView resultsList;
    private TextView recentLabel;
    private LinearLayout bannerLayout;
    private View container;

    private SearchLocationAdapter resultsAdapter;
    /**
     * Backs every SearchLocationAdapter. Local and server results both clear it and refill it in
     * place before a new adapter is built over it.
     */
    private ArrayList<Address> results = new ArrayList<>();
    /**
     * Updated on every text change. It is compared with the key returned by the local search, so
     * results for text the user has since typed over are dropped.
     */
    private String currentQuery = "";
    /**
     * The text last sent to the server. searchLocally skips a query equal to this value.
     */
    private String lastSearchedQuery = "";
    private PublishProcessor<String> searchSubject;
    private View progressView;
    private boolean keyboardVisible = false;
    /**
     * True from the moment a server request is sent until its matching answer arrives or the
     * timeout fires. The timeout acts only while this is true.
     */
    private boolean waitingForServer = false;
    /**
     * The text whose server search timed out. Its local results do not send it to the server again.
     */
    private String timedOutQuery = "";
    /**
     * Created on the first server search and reused afterwards, so removeCallbacks can cancel a
     * timeout that is still pending.
     */
    private Handler timeoutHandler;

    // falls back to the local search when the server does not answer in time
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitingForServer) {
                waitingForServer = false;
                DebugLog.loge("Time out search address");
                progressView.setVisibility(View.GONE);

                String query = searchInput.getText().toString().trim();
                // Cleared first, so that searchLocally searches the text that was sent, and a later
                // search for the same text is not skipped either.
                lastSearchedQuery = "";
                timedOutQuery = query;
                searchLocally(query);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    private void initViews() {
        container = findViewById(R.id.container_search);
        progressView = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultsList = findViewById(R.id.lv_search_location);
        bannerLayout = findViewById(R.id.ll_banner_bottom);

        recentLabel.setVisibility(View.GONE);

        // The processor must exist before the TextWatcher below starts pushing text into it.
        setupDebouncedSearch();
        setupKeyboardListener();

        // With text in the box, a press clears it. With an empty box, the first press hides the
        // keyboard if it is open, and a press with the keyboard already hidden goes back.
        closeButton.setOnClickListener(v -> {
            String input = searchInput.getText().toString();
            if (input.isEmpty()) {
                if (keyboardVisible) {
                    UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                } else {
                    onBackPressed();
                }
            } else {
                searchInput.setText("");
            }
        });

        recentLabel.setOnClickListener(view -> {
            recentLabel.setVisibility(View.GONE);
            UtilsLib.hideKeyboard(getActivityContext(), searchInput);
            searchOnServer(searchInput.getText().toString().trim());
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                currentQuery = searchInput.getText().toString();

                // An empty box clears the results at once instead of waiting for the debounce; any
                // other text goes into the debounced stream.
                if (searchInput.getText().toString().isEmpty()) {
                    recentLabel.setVisibility(View.GONE);
                    results.clear();
                    showResults();
                } else {
                    searchSubject.onNext(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The keyboard's search action sends the trimmed text straight to the server, skipping the
        // local search.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchText = searchInput.getText().toString().trim();
                recentLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                searchOnServer(searchText);
                return true;
            }
            return false;
        });

        showBanner();
    }

    public void showBanner() {
        if (FeatureFlags.adsEnabled) {
            DebugLog.loge("");
            AdUtils.showBannerAd(bannerLayout, ObserverRegistry.mainBannerView);
        }
    }

    // typed text is debounced by 400 ms before the local search runs
    private void setupDebouncedSearch() {
        searchSubject = PublishProcessor.create();
        // Example: typing "Par" and then "Pari" within 400 ms emits only "Pari". The result is
        // observed on the main thread, so searchLocally and the view updates it triggers run on
        // the UI thread.
        searchSubject
                .debounce(400L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String query) {
                        if (query != null && !query.isEmpty()) {
                            searchLocally(query);
                        }
                    }
                });
    }

    // the keyboard counts as shown when the root view is more than 200 px taller than the content
    private void setupKeyboardListener() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a root height of 1920 px and a container height of 1200 px give 720, so
                // the keyboard is taken as open and the banner is hidden.
                int diff = container.getRootView().getHeight() - container.getHeight();
                if (diff > 200) {
                    keyboardVisible = true;
                    bannerLayout.setVisibility(View.GONE);
                } else {
                    keyboardVisible = false;
                    Handler handler = new Handler();
                    // The banner returns after 250 ms only if no later layout pass has marked the
                    // keyboard open again in the meantime.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (keyboardVisible == false) {
                                bannerLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 250);
                }
            }
        });
    }

    /**
     * A new adapter is built over the shared results list on each call, and the list is made
     * visible even when it is empty.
     */
    public void showResults() {
        resultsAdapter = new SearchLocationAdapter(this, results, this);
        resultsList.setAdapter(resultsAdapter);
        resultsAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);
    }

    private void searchLocally(final String query) {
        // Skips text that was just sent to the server. Its local search therefore cannot replace
        // the pending answer or send the same query to the server again.
        if (lastSearchedQuery.equals(query)) {
            return;
        }
        DebugLog.loge("searchLocal");
        // The query is captured separately from the key that the callback returns, so
        // onLocalResults can check staleness by key but fall back to the server with the original
        // text.
        ApplicationModules.getInstants().searchLocal(this, query, (key, list) -> onLocalResults(query, key, list));
    }

    private void onLocalResults(final String query, String key, List list) {
        if (currentQuery.equals(key)) {
            try {
                results.clear();
                // At most 50 local matches are shown; for example, 73 matches show the first 50.
                // The subList view is copied into a new ArrayList before it is added.
                if (list.size() >= 50) {
                    results.addAll(new ArrayList(list.subList(0, 50)));
                } else {
                    results.addAll(list);
                }
                showResults();
                // An empty local result falls through to a server search for the same query,
                // unless that search has just timed out.
                if (results.isEmpty()) {
                    recentLabel.setVisibility(View.GONE);
                    if (!query.equals(timedOutQuery)) {
                        searchOnServer(query);
                    }
                } else {
                    recentLabel.setVisibility(View.VISIBLE);
                }
                // The timed-out marker lasts for a single local answer, so a later search for the
                // same text can go to the server again.
                timedOutQuery = "";
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    private void searchOnServer(final String searchString) {
        // Without a network nothing is sent and no timeout is armed; only a toast is shown.
        if (WeatherUtils.isNetworkAvailable(this)) {
            // Recorded before the request, so a debounced local search for the same text is
            // skipped while the server works.
            lastSearchedQuery = searchString;
            progressView.setVisibility(View.VISIBLE);
            waitingForServer = true;
            DebugLog.loge("searchOnServer");
            // The search text travels with the request. onWeatherResult compares the returned tag
            // with the trimmed box text to decide whether to show the answer.
            new VolleyRequester().requestWeatherTagged(
                    UrlBuilder.buildAddressGeocodeUrl(searchString), "SEARCH_ADDRESS",
                    true, this, RequestType.LOCATION_REQUEST, searchString);
            resetTimeout();
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each call cancels any pending timeout before arming a new 10-second one, so only the most
     * recent request can time out.
     */
    public void resetTimeout() {
        if (timeoutHandler == null) timeoutHandler = new Handler();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    /**
     * Turns a server answer into a SearchAddress keyed by WeatherUtils.toKey of the search text
     * and saves it through ApplicationModules. Empty text or an answer without a results list is
     * not saved.
     */
    private void saveSearchResults(String searchString, ResultSearch resultSearch) {
        if (searchString == null || searchString.isEmpty() || resultSearch == null
                || resultSearch.getResults() == null) {
            return;
        }
        SearchAddress searchedAddress = new SearchAddress();
        searchedAddress.key = WeatherUtils.toKey(searchString);

        List<SearchAddressEntity> results = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // An entry whose geometry or location is missing throws inside this try and is
            // skipped, so the remaining entries are still saved.
            try {
                Address address = resultSearch.getResults().get(i);
                SearchAddressEntity searchAddressEntity = new SearchAddressEntity();
                searchAddressEntity.address_name = address.getFormatted_address();
                searchAddressEntity.country_name = "";
                searchAddressEntity.latitude = address.getGeometry().getLocation().getLat();
                searchAddressEntity.longitude = address.getGeometry().getLocation().getLng();

                results.add(searchAddressEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        searchedAddress.results = results;
        ApplicationModules.getInstants().saveAddressSearched(this, searchedAddress);
    }

    /**
     * Finishes without setting a result, unlike picking an address.
     */
    @Override
    public synchronized void finishOnce() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public void onWeatherResult(RequestType type, String result, String tag) {
        super.onWeatherResult(type, result, tag);
        DebugLog.logd("searchText: " + tag);
        if (type.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseResult(result);
            // The answer for the text in the box ends the wait and is shown at once.
            if (resultSearch != null) {
                saveSearchResults(tag, resultSearch);
            }
            // An answer for older text is still saved but not shown. It also leaves
            // waitingForServer set, so the timeout can still fire for the current request.
            if (resultSearch != null && tag.equals(searchInput.getText().toString().trim())) {
                waitingForServer = false;
                progressView.setVisibility(View.GONE);
                results.clear();
                if (resultSearch.getResults() != null) results.addAll(resultSearch.getResults());
                showResults();
            }
        }
    }

    private ResultSearch parseResult(String json) {
        try {
            Gson gson = new Gson();
            // Parses in two steps: first to a JsonObject, then to ResultSearch. Malformed JSON
            // returns null, which onWeatherResult treats as no answer.
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            Type resultType = new TypeToken<ResultSearch>() {
            }.getType();
            return gson.fromJson(jsonObject, resultType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onItemClick(View v, int position, boolean isLongClick) {
        if (v.getId() == R.id.ll_item_search) {
            // Compares the picked result with every saved address by formatted address, ignoring
            // case, and stops at the first match. A saved address with a null formatted address
            // never matches.
            boolean isExist = false;
            List<Address> addrs = Preference.getAddressList(getActivityContext());
            if(addrs != null) {
                for (int i = 0; i < addrs.size(); i++) {
                    Address address = addrs.get(i);
                    isExist = (address.getFormatted_address() != null)
                            & results.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address());
                    if(isExist){
                        break;
                    }
                }
            }
            // Only a new address is saved and returned. A duplicate finishes without setting a
            // result, so the caller receives the default RESULT_CANCELED and MyLocationActivity
            // does not reload its list.
            if(!isExist){
                Preference.addDataBase(this, results.get(position));
                Intent backIntent = new Intent();
                setResult(RESULT_OK, backIntent);
                backIntent.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(position));
            }
            finish();
        }
    }
}
