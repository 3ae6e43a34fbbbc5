package com.weather.local.forecast.channel.widget_guide;

import androidx.e.a.d;
import androidx.e.a.i;
import androidx.e.a.n;

import java.util.List;

public class GuidePagerAdapter extends n {

    /**
     * This is the fragment's list, not a copy, so the count follows that list.
     */
    List<WidgetGuide> guides;

    public GuidePagerAdapter(i fm, List<WidgetGuide> guides) {
        super(fm);
        this.guides = guides;
    }

    @Override
    public d a(int position) {
        // position must be within the list. Each call builds a fresh page item.
        return PagerWidgetGuideItem.newInstance(guides.get(position));
    }

    @Override
    public int b() {
        return guides.size();
    }
}
