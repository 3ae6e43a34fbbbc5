/*
 * A ViewPager whose swiping can be switched off and whose page changes and touch handling swallow
 * exceptions instead of passing them on. While pagingEnabled is false, both touch entry points
 * return false, so swipes are neither intercepted nor consumed, but setCurrentItem still moves
 * pages. Touches are also left unhandled when there are no child views or the adapter reports zero
 * pages.
 */
package com.weather.local.forecast.channel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true so the pager swipes normally until setPagingEnabled(false) is called; it gates
     * touch input only, not setCurrentItem.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public void setCurrentItem(int i) {
        // An exception from the base page change is logged and dropped instead of reaching the
        // caller.
        try {
            super.setCurrentItem(i);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.pagingEnabled) {
            return false;
        }
        try {
            // With no pages there is nothing to swipe to, so the event is left unhandled; a null
            // adapter passes this check and goes on to the base class.
            if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                return false;
            }
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.pagingEnabled) {
            return false;
        }
        try {
            if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                return false;
            }
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }
}
