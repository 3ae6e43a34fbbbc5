package com.weather.local.forecast.channel.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.adapter.LocationPagerAdapter;
import com.weather.local.forecast.channel.custom.CustomViewPager;
import com.weather.local.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * Page listener of the home pager. The adapter puts a copy of the last address before the first
 * and a copy of the first after the last; when a swipe comes to rest on one of those copies the
 * pager jumps, without animation, to the page it copies, so the pages go round. A selected page
 * puts its address in the title and is rebound.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final CustomViewPager viewPager;
    private final LocationPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public PageChangeListener(CustomViewPager viewPager, LocationPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int index = adapter.toAddressIndex(position);
        MainActivity activity = MainActivity.getInstance();
        if (activity != null && index >= 0 && index < addresses.size()) {
            activity.setTitleText(addresses.get(index).getFormatted_address());
        }
        adapter.bindPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = adapter.getAddressCount();
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (position == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
