/*
 * Supplies the guide pager with one page fragment per WidgetGuide, taken from the list it was
 * given.
 */
package com.weather.local.forecast.channel.widget_guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    List<WidgetGuide> guides;

    public GuidePagerAdapter(FragmentManager fm, List<WidgetGuide> guides) {
        super(fm);
        this.guides = guides;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment carrying the guide at this position; position runs
        // from 0 to getCount() - 1.
        return PagerWidgetGuideItem.newInstance(guides.get(position));
    }

    @Override
    public int getCount() {
        return guides.size();
    }
}
