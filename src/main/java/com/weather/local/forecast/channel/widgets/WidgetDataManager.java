/*
 * Maps a widget's stored address position onto the app's saved address list, and moves it forward
 * or back with wrapping at either end. Each method reads the list from ApplicationModules and the
 * position from WidgetStore. It writes the chosen address key and position back through
 * WidgetStore.saveWidgetState, so the next read sees the change. nextAddress and previousAddress
 * finish by broadcasting an update to every widget of the given provider class, which makes that
 * provider redraw from the stored state.
 */
package com.weather.local.forecast.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import java.util.List;

public class WidgetDataManager {

    /**
     * Runs on the caller's thread; the 5x3 provider calls it from AsyncTask.doInBackground so the
     * lookup stays off the main thread.
     */
    public WeatherEntity loadWeatherData(Context context, final String addressKey){
        return ApplicationModules.getInstants().getWeatherData(context, addressKey);
    }

    /**
     * Clamps index into the list's range, stores the chosen address key and clamped position for
     * the widget, and returns that address. It returns null for an empty list, or when building
     * the key throws, for example from a missing geometry. An index of -1, which WidgetStore
     * returns when no state exists, becomes 0; index 5 with three addresses becomes 2.
     */
    public Address resolveAddress(Context context, int index, int appWidgetId){

        List<Address> addressList = ApplicationModules.getAddressList(context);

        if(!addressList.isEmpty()){

            if(index < 0){
                index = 0;
            }

            if(index >= addressList.size()){
                index = addressList.size() -1;
            }

            try {

                Address address = addressList.get(index);

                WidgetStore.saveWidgetState(context, appWidgetId
                        ,WeatherUtils.getAddressKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng())
                        ,index);

                return address;
            }catch (Exception e){
                return null;
            }

        }else {
            // With no addresses the widget's state is reset to an empty key at position 0, so a
            // later list starts from its first entry.
            WidgetStore.saveWidgetState(context, appWidgetId
                    ,""
                    ,0);
        }

        return null;
    }

    public void nextAddress(Context context, int appWidgetId, Class widgetClass){

        List<Address> addressList = ApplicationModules.getAddressList(context);

        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.loge("["+appWidgetId+"]: " + position);

        if(!addressList.isEmpty()){


            // Wraps past the last entry: with three addresses, position 2 moves to 0 and position
            // 1 moves to 2, and a stored -1 moves to 0. An empty list leaves the state untouched,
            // yet the update below still runs.
            if(position >= addressList.size()-1){
                //Update address pos to first item
                Address address = addressList.get(0);
                WidgetStore.saveWidgetState(context, appWidgetId
                        ,WeatherUtils.getAddressKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng())
                        ,0);

            }else {

                //Update address pos to next item
                Address address = addressList.get(position + 1);
                WidgetStore.saveWidgetState(context, appWidgetId
                        ,WeatherUtils.getAddressKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng())
                        ,position+1);

            }

        }

        updateWidgetProvider(context, widgetClass);

        DebugLog.loge("-> ["+appWidgetId+"]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    public void previousAddress(Context context, int appWidgetId, Class widgetClass){

        List<Address> addressList = ApplicationModules.getAddressList(context);

        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.loge("["+appWidgetId+"]: " + position);

        if(!addressList.isEmpty()){

            // Wraps before the first entry and also repairs an out-of-range position: with three
            // addresses, position 0, -1 or 7 moves to 2, and position 2 moves to 1.
            if(position <= 0 || position > addressList.size()-1){

                //Update address pos to last item
                Address address = addressList.get(addressList.size()-1);
                WidgetStore.saveWidgetState(context, appWidgetId
                        ,WeatherUtils.getAddressKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng())
                        ,addressList.size()-1);

            }else {

                //Update address pos to previous item
                Address address = addressList.get(position - 1);
                WidgetStore.saveWidgetState(context, appWidgetId
                        ,WeatherUtils.getAddressKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng())
                        ,position-1);

            }

        }


        updateWidgetProvider(context, widgetClass);

        DebugLog.loge("-> ["+appWidgetId+"]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    public void updateWidgetProvider(Context context, Class widgetClass){
        // An explicit intent to the provider class with the standard update action reaches that
        // provider with every one of its widget ids, not only the widget that was tapped.
        Intent update = new Intent(context, widgetClass);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] appIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));

        // No broadcast is sent when no widgets of this class are placed.
        if(appIds != null && appIds.length>0){
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appIds);
            context.sendBroadcast(update);
        }
    }
}
