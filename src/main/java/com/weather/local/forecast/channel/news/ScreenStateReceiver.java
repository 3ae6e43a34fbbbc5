package com.weather.local.forecast.channel.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver
{
    /**
     * A public no-argument constructor lets the system create the receiver by its class name.
     */
    public ScreenStateReceiver()
    {
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // The day's first screen-on with the news switched on fetches and shows the card.
        if( Intent.ACTION_SCREEN_ON.equals( intent.getAction() ) && WeatherNewsUtils.isFeatureAvailable( context ) )
        {
            context.startService( new Intent( context, GetDataService.class ) );
        }
    }
}
