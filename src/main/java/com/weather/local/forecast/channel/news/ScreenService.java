/*
 * Keeps WeatherNewsUtils' screen-state receiver registered for as long as this sticky service
 * lives.
 */
package com.weather.local.forecast.channel.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service
{
    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        try
        {
            // Unregistering first, with any error ignored, lets each start command register
            // afresh.
            WeatherNewsUtils.unregisterScreenStateReceiver( this );
        }
        catch( Exception ignored )
        {
        }
        WeatherNewsUtils.registerScreenStateReceiver( this );
        // START_STICKY asks the system to recreate the service after killing it, and that restart
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        try
        {
            WeatherNewsUtils.unregisterScreenStateReceiver( this );
        }
        catch( Exception ignored )
        {

        }
        super.onDestroy();
    }
}
