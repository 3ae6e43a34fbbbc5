package com.weather.local.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the widget's list rows to DailyWidgetFactory.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyWidgetFactory(this, intent);
    }
}
