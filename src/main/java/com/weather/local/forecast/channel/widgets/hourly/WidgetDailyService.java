/*
 * Each time the system binds a widget list to this service, it returns a new factory built from
 * the service context and the binding intent.
 */
package com.weather.local.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.weather.local.forecast.channel.widgets.transparent.TransparentWidgetFactory;

/**
 * Hands the widget's list rows to TransparentWidgetFactory.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentWidgetFactory(this, intent);
    }
}
