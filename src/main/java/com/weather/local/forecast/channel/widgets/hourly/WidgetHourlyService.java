/*
 * Returns a new HourlyWidgetFactory, built from this service and the binding intent, whenever the
 * system binds a widget list here.
 */
package com.weather.local.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyWidgetFactory(this, intent);
    }
}
