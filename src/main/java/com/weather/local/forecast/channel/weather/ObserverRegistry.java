package com.weather.local.forecast.channel.weather;

import android.util.Log;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weather.local.forecast.channel.weather.listener.alert.AlertDataListener;
import com.weather.local.forecast.channel.weather.listener.current.CurrentDataListener;
import com.weather.local.forecast.channel.weather.listener.daily.DailyDataListener;
import com.weather.local.forecast.channel.weather.listener.hourly.HourlyDataListener;
import com.weather.local.forecast.channel.weather.listener.location.LocationDataListener;
import com.weather.local.forecast.channel.weather.listener.screen.ScreenObserver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide registry: the settings-change subjects that screens register with, the ad views and
 * interstitial shared between screens, and a few constants.
 */
public final class ObserverRegistry {
    /** Temperature unit (°F/°C). */
    public static final Subject<HourlyDataListener> TemperatureUnitObservers =
            new Subject<>(HourlyDataListener::onTemperatureUnitChanged);
    /** Wind-speed unit. */
    public static final Subject<LocationDataListener> WindSpeedUnitObservers =
            new Subject<>(LocationDataListener::onWindSpeedUnitChanged);
    /** Time format (notifyObservers) and date format (notifyDateFormatChanged). */
    public static final DateTimeSubject DateTimeFormatObservers = new DateTimeSubject();
    /** Pressure unit. */
    public static final Subject<AlertDataListener> PressureUnitObservers =
            new Subject<>(AlertDataListener::onPressureUnitChanged);
    /** Precipitation unit. */
    public static final Subject<CurrentDataListener> PrecipitationUnitObservers =
            new Subject<>(CurrentDataListener::onPrecipitationUnitChanged);
    /** "Hide background image" setting. */
    public static final Subject<DailyDataListener> HideBackgroundObservers =
            new Subject<>(DailyDataListener::onHideBackgroundChanged);

    public static final String TYPE_DAILY = "TYPE_DAILY";
    public static final String TYPE_HOURLY = "TYPE_HOURLY";
    public static final String appName = "Weather";
    public static final String feedbackEmail = "feedback@weather-service.example";
    public static final String exitFeedbackId = feedbackEmail;

    /** Banner of the main screen, also shown on the list, search and settings screens. */
    public static AdView mainBannerView;
    /** Medium rectangle of the home pages. */
    public static AdView pageBannerView;
    /** Medium rectangle of the exit dialog. */
    public static AdView dialogBannerView;
    /** Banner of the radar screen. */
    public static AdView bannerAdView;
    public static InterstitialAd giftInterstitial;

    public static int listScreenCount;
    public static boolean lockStateChange;

    private ObserverRegistry() {
    }

    public interface Event<T> {
        void send(T observer);
    }

    /**
     * A list of observers told about one event. Observers may unregister while being notified,
     * and one observer's failure does not keep the event from the others.
     */
    public static class Subject<T> {
        private final CopyOnWriteArrayList<T> observers = new CopyOnWriteArrayList<>();
        private final Event<T> event;

        Subject(Event<T> event) {
            this.event = event;
        }

        public void register(T observer) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void unregister(T observer) {
            observers.remove(observer);
        }

        /** Drops every registered observer. */
        public void clear() {
            observers.clear();
        }

        public void notifyObservers() {
            notifyObservers(event);
        }

        void notifyObservers(Event<T> e) {
            for (T observer : observers) {
                try {
                    e.send(observer);
                } catch (RuntimeException ex) {
                    Log.e("ObserverRegistry", "observer failed", ex);
                }
            }
        }
    }

    public static final class DateTimeSubject extends Subject<ScreenObserver> {
        DateTimeSubject() {
            super(ScreenObserver::onTimeFormatChanged);
        }

        public void notifyDateFormatChanged() {
            notifyObservers(ScreenObserver::onDateFormatChanged);
        }

        public void clearAll() {
            clear();
        }
    }
}
