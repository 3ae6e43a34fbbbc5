/*
 * Service the widget host binds to for the transparent widget's list; each request gets a new
 * TransparentWidgetFactory built from the request intent.
 */
package com.weather.local.forecast.channel.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentWidgetFactory(this, intent);
    }
}
