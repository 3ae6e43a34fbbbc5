/*
 * Shows the saved address list in a RecyclerView through LocationAdapter. It lets the user toggle
 * use of the current location, add addresses through SearchLocationActivity, and remove addresses
 * in a multi-select delete mode. The list is always read from Preference. After each change the
 * activity sets addressesChanged, refreshes the widgets and starts the ongoing notification
 * service if its preference is on. The toolbar back button and finishOnce both go through
 * handleBack, which finishes with RESULT_OK only while addresses or the current-location option
 * remain. Tapping a row instead finishes with that row's formatted address.
 */
package com.weather.local.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.UtilsLib;
import com.weather.local.forecast.channel.FeatureFlags;
import com.weather.local.forecast.channel.adapter.LocationAdapter;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.database.PreferenceHelper;
import com.weather.local.forecast.channel.helper.AdUtils;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.service.NotificationService;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.LocationChangeListener, ItemClickListener {

    private RecyclerView locationList;
    Toolbar toolbar;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editButton;
    private ImageView deleteButton;
    private LocationAdapter adapter;

    /**
     * The same list object is handed to each new LocationAdapter. Whenever this field is replaced
     * by a fresh read from Preference, the adapter is rebuilt over the new list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Passed to every new LocationAdapter as its multi-select flag. It becomes true in
     * enterDeleteMode and false again when delete is pressed with nothing selected.
     */
    private boolean editMode = false;
    /**
     * Mirrors the KEY_CURRENT_LOCATION preference as last written by the toggle.
     */
    private boolean currentLocationEnabled = false;
    private boolean addressesChanged = false; // detect if any changed to return result
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private LinearLayout bannerLayout;
    private Address currentAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBanner();
    }

    /**
     * Runs on every resume, so the shared banner view from ObserverRegistry is placed again when
     * returning to this screen; it does nothing when ads are disabled.
     */
    private void showBanner() {
        if (FeatureFlags.adsEnabled) {
            AdUtils.showBannerAd(bannerLayout, ObserverRegistry.mainBannerView);
        }
    }

    private void initViews() {
        addresses = Preference.getAddressList(this);
        // A missing list and an empty list both become a new empty list, so the code below can
        // call size() and get() without null checks.
        if (addresses == null || (addresses != null && addresses.size() == 0)) {
            addresses = new ArrayList<>();
        }

        if (addresses.size() > 0) {
            currentAddress = addresses.get(0);
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editButton = findViewById(R.id.iv_edit_location);
        deleteButton = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);

        // The activity is passed twice, once as the LocationChangeListener and once as the
        // ItemClickListener.
        adapter = new LocationAdapter(MyLocationActivity.this, addresses, editMode, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivityContext(), RecyclerView.VERTICAL, false);
        locationList.setLayoutManager(layoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        deleteButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        // The toggle is set before its listener is attached, so restoring the saved state neither
        // counts as a change nor rewrites the preference.
        currentLocationToggle.setChecked(currentLocationEnabled);
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                addressesChanged = true;
                if (isOn) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                    currentLocationEnabled = true;
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
                    currentLocationEnabled = false;
                }
                // Marks the current-location weather data as needing an update, then refreshes the
                // widgets so they pick up the new setting.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivityContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
                WeatherUtils.updateWidgets(getActivityContext());
                startNotificationIfEnabled();
            }
        });
        toolbar.setNavigationOnClickListener(v -> handleBack());

        editButton.setOnClickListener(v -> enterDeleteMode());

        // With nothing selected, a press leaves delete mode and hides the button again; otherwise
        // the deletion is handed to the adapter's confirmDelete.
        deleteButton.setOnClickListener(v -> {
            if (adapter != null) {
                if (adapter.isSelectionEmpty()) {
                    editMode = false;
                    deleteButton.setVisibility(View.GONE);
                    adapter.setMultiSelect(false);
                } else {
                    adapter.confirmDelete(0);
                }

            }
        });

        addLocationLayout.setOnClickListener(v -> {
            Intent searchIntent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
            // Request code 115 is matched in onActivityResult, which reloads the list once a
            // search returns RESULT_OK.
            startActivityForResult(searchIntent, 115);
        });

        editButton.setVisibility(View.GONE);
    }

    /**
     * Routes through handleBack, so this exit path gets the same empty-list check and the same
     * result as the toolbar back button.
     */
    @Override
    public synchronized void finishOnce() {
        handleBack();
    }

    // check if any address exists before allow back
    private void handleBack() {
        boolean hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        // Example: with a stored list of 2 addresses, the activity finishes with RESULT_OK. With
        // an empty list and the current-location option off, only a toast is shown and the
        // activity stays open. With the option on, it finishes even if no addresses remain.
        if ((Preference.getAddressList(getActivityContext()) != null && (addresses == null || addresses.size() != 0))
                || hasCurrentLocation) {
            Intent backIntent = new Intent();
            setResult(RESULT_OK, backIntent);
            // Key and value are both KEY_ADDRESS_LIST_BE_CHANGED; the extra is added only when
            // addressesChanged is set.
            if(addressesChanged){
                backIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressesChanged = true;
            // The list is reloaded from Preference because SearchLocationActivity saves the chosen
            // address there before returning RESULT_OK.
            addresses = Preference.getAddressList(this);
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                addresses = new ArrayList<>();
            }
            // Selections from the old adapter are copied into the new one, so rows marked in
            // delete mode stay marked after the reload.
            List<String> selectedAddresses = new ArrayList<>();
            if(adapter != null){
                selectedAddresses = adapter.getSelectedAddresses();
            }
            adapter = new LocationAdapter(MyLocationActivity.this, addresses, editMode, this, this);
            adapter.setSelectedAddresses(selectedAddresses);
            locationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // With no addresses left there is nothing to edit or delete, so both buttons are
            // hidden.
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
            WeatherUtils.updateWidgets(getActivityContext());
            startNotificationIfEnabled();
        }
    }

    /**
     * Starts NotificationService only when the ongoing-notification preference is true. It is
     * called after every toggle change, returned search and adapter-reported change.
     */
    private void startNotificationIfEnabled() {
        boolean isShow = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", MyLocationActivity.this);
        if (isShow)
            startService(new Intent(MyLocationActivity.this, NotificationService.class));
    }

    /**
     * Acts only when leaving normal mode; a second press while editMode is already true does
     * nothing. The adapter is switched to multi-select, or created in that mode if none exists.
     */
    private void enterDeleteMode() {
        if(!editMode){
            editMode = true;
            editButton.setVisibility(View.GONE);

            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));

            if(adapter == null){
                adapter = new LocationAdapter(MyLocationActivity.this, addresses, editMode, this, this);
                locationList.setAdapter(adapter);
            }else{
                adapter.setMultiSelect(editMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View v, int position, boolean isLongClick) {
        // Only taps on the row layout pick a location. The result carries the formatted address
        // from addresses at the tapped position, plus the change flag when set.
        if (v.getId() == R.id.ll_my_location) {
            Intent backIntent = new Intent();
            if(addressesChanged){
                backIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            backIntent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(RESULT_OK, backIntent);
            finish();
        }
    }

    @Override
    public void onLocationsChanged() {
        if(editMode) {
            List<Address> storedAddresses = Preference.getAddressList(getActivityContext());
            if (storedAddresses == null || (storedAddresses != null && storedAddresses.size() == 0)) {
                addresses = new ArrayList<>();
            }
            adapter = new LocationAdapter(MyLocationActivity.this, addresses, editMode, this, this);
            locationList.setAdapter(adapter);
        }
        addressesChanged = true;
        if (addresses.size() == 0) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        WeatherUtils.updateWidgets(getActivityContext());
        startNotificationIfEnabled();
    }

}
