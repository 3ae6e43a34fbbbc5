package com.weather.local.forecast.channel.adapter;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weather.local.forecast.channel.fragments.WeatherHomeFragment;
import com.weather.local.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * Pages wrap around when there is more than one address: one extra page is added at each end,
 * holding a copy of the last and of the first address.
 */
public class LocationPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean circular = true;

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> list) {
        super(fm);
        this.addresses = list;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        resetPages();
    }

    /**
     * Slots are set to null so getItem builds each fragment lazily, once per page position.
     * Example: 3 addresses give 5 slots, 0 to 4. The pager is told, as the page count may change.
     */
    public void resetPages() {
        this.fragments.clear();
        int count = this.addresses.size();
        // With 0 or 1 address there are no wrap pages.
        int size = count > 1 ? count + 2 : count;
        for (int i = 0; i < size; i++) {
            this.fragments.put(i, null);
        }
        notifyDataSetChanged();
    }

    // Every page is rebuilt when resetPages tells the pager, so getItem fills the cleared slots.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        int index = toAddressIndex(position);
        if (this.fragments.get(position) == null) {
            // Load is false on the first address's page: page 1, or page 0 when there are no wrap pages.
            this.fragments.put(position, WeatherHomeFragment.newInstance(this.addresses.get(index), position != (getCount() > 1 ? 1 : 0)));
        }
        return this.fragments.get(position);
    }

    // Pages 0 and count + 1 wrap around to the last and the first address.
    public int toAddressIndex(int position) {
        int index;
        int count = this.addresses.size();
        if (position == 0) {
            index = count - 1;
        } else if (position == count + 1) {
            index = 0;
        } else {
            index = position - 1;
        }
        return index;
    }

    @Override
    public int getCount() {
        int count = this.addresses.size();
        return count > 1 ? count + 2 : count;
    }

    /**
     * The two wrap pages are skipped; only real pages update their ads. With a single address
     * page 0 is the real page.
     */
    public void refreshPage(int position) {
        boolean validPosition;
        int count = this.addresses.size();
        if (count > 1 && (position == 0 || position == count + 1)) {
            validPosition = false;
        } else {
            validPosition = true;
        }
        if (this.fragments.get(position) != null && validPosition) {
            ((WeatherHomeFragment) this.fragments.get(position)).updateAdVisibility();
        }
    }

    /**
     * Only real pages are rebound. The second argument to showAddress is true just for the first
     * address.
     */
    public void bindPage(int position) {
        boolean validPosition;
        int index;
        int count = this.addresses.size();
        if (position == 0) {
            // Page 0 wraps only when there are wrap pages; with one address it is the real page.
            validPosition = count == 1;
            index = count - 1;
        } else if (position == count + 1) {
            validPosition = false;
            index = 0;
        } else {
            validPosition = true;
            index = position - 1;
        }
        if (this.fragments.get(position) != null && validPosition) {
            WeatherHomeFragment fragment = (WeatherHomeFragment) this.fragments.get(position);
            fragment.showAddress(this.addresses.get(index), index == 0);
            fragment.updateAdVisibility();
        }
    }

    /**
     * Unlike bindPage, this also rebinds the wrap pages, so they stay equal to the pages they
     * mirror. Ads are not touched here.
     */
    public void updatePage(int position) {
        int count = this.addresses.size();
        int index = position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1;
        if (this.fragments.get(position) != null) {
            ((WeatherHomeFragment) this.fragments.get(position)).showAddress(this.addresses.get(index), index == 0);
        }
    }

    public int getAddressCount() {
        if (this.addresses == null) {
            return 0;
        }
        return this.addresses.size();
    }
}
