/*
 * Base FrameLayout for content views. On construction it keeps the context as a BaseActivity when
 * it is one and calls that activity's onBaseInit hook; subclasses build their views in setupViews.
 */
package com.weather.local.forecast.channel.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseLayout extends FrameLayout implements ContentView {
    private BaseActivity activity;

    public BaseLayout(Context c) {
        super(c);
        this.bindActivity(c);
    }

    private void bindActivity(Context c) {
        if(c instanceof BaseActivity) {
            this.activity = (BaseActivity)c;
            this.activity.onBaseInit();
        }

    }

    protected abstract void setupViews();

    /**
     * Null when the constructing context was not a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return this.activity;
    }
}
