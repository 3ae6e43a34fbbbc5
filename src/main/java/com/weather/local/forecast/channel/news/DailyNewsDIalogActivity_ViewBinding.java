/*
 * Binds the views of one inflated layout to the fields of a DailyNewsDIalogActivity and sends
 * clicks on four of them to its handler methods. The constructor does every lookup and wires every
 * listener at once. It keeps the four clickable views in its own fields. unbind later nulls the
 * target's view fields and detaches those listeners. Construction must come first, and unbind may
 * succeed only once per binding.
 */
package com.weather.local.forecast.channel.news;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.weather.customview.TextViewIos;

public class DailyNewsDIalogActivity_ViewBinding implements Unbinder
{
    /**
     * Held until unbind and null afterwards, which is how a second unbind is detected.
     */
    private DailyNewsDIalogActivity target;

    /**
     * The four clickable views are kept only so unbind can remove their listeners, each of which
     * captures target.
     */
    private View backgroundView;

    private View appSettingsLinkView;

    private View gotItButton;

    private View moreDetailsButton;

    /**
     * Each lookup searches source by resource ID. A required view that is absent or of the wrong
     * class makes ButterKnife throw, with the quoted description naming the field or method that
     * needed it. A layout missing any of these IDs therefore fails here rather than later.
     */
    public DailyNewsDIalogActivity_ViewBinding( final DailyNewsDIalogActivity target, View source )
    {
        this.target = target;

        View view;
        // The background image both fills a field and takes clicks, so it is found once as a plain
        // View and then cast, and the same reference serves both uses.
        view = Utils.findRequiredView( source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'" );
        target.ivBackgroundWeatherNews = Utils.castView( view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class );
        backgroundView = view;
        // The debouncing listener ignores clicks that arrive before the main thread has run the
        // re-enable step posted by the previous click, so two taps in a burst reach the handler
        // once.
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void doClick( View v )
            {
                target.onClickContainer();
            }
        } );
        target.tvAddressName = Utils.findRequiredViewAsType( source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class );
        target.tvDate = Utils.findRequiredViewAsType( source, R.id.tvDate, "field 'tvDate'", TextView.class );
        target.tvHour = Utils.findRequiredViewAsType( source, R.id.tvHour, "field 'tvHour'", TextView.class );
        target.tvHourType = Utils.findRequiredViewAsType( source, R.id.tvHourType, "field 'tvHourType'", TextView.class );
        // tvTemperature must be a TextViewIos, not just any TextView, or the cast fails.
        target.tvTemperature = Utils.findRequiredViewAsType( source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class );
        target.tvTypeTemperature = Utils.findRequiredViewAsType( source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class );
        // The field ivSummary is filled from the view with ID ivPrecipType; the ID and the field
        // name differ.
        target.ivSummary = Utils.findRequiredViewAsType( source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class );
        target.tvSummary = Utils.findRequiredViewAsType( source, R.id.tvSummary, "field 'tvSummary'", TextView.class );
        target.tvWind = Utils.findRequiredViewAsType( source, R.id.tvWind, "field 'tvWind'", TextView.class );
        target.tvRainProbability = Utils.findRequiredViewAsType( source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class );
        target.tvMaxTemperature = Utils.findRequiredViewAsType( source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class );
        target.tvMinTemperature = Utils.findRequiredViewAsType( source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class );
        view = Utils.findRequiredView( source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'" );
        target.tvLinkToAppSettings = Utils.castView( view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class );
        appSettingsLinkView = view;
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void doClick( View v )
            {
                target.onOpenAppSettings();
            }
        } );
        target.llAdsWeatherNews = Utils.findRequiredViewAsType( source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class );
        target.llTurnOffFeature = Utils.findRequiredViewAsType( source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class );
        target.llContentNews = Utils.findRequiredViewAsType( source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class );
        target.containerWeatherNews = Utils.findRequiredViewAsType( source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class );
        // The two buttons bind only click methods, so no target field is set for them.
        view = Utils.findRequiredView( source, R.id.btn_got_it, "method 'onGotIt'" );
        gotItButton = view;
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void doClick( View v )
            {
                target.onGotIt();
            }
        } );
        view = Utils.findRequiredView( source, R.id.btn_more_details, "method 'onMoreDetails'" );
        moreDetailsButton = view;
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void doClick( View v )
            {
                target.onMoreDetails();
            }
        } );
    }

    @Override
    public void unbind()
    {
        // Copying target to a local and nulling the field before clearing means a second call
        // throws IllegalStateException instead of clearing again.
        DailyNewsDIalogActivity target = this.target;
        if( target == null ) throw new IllegalStateException( "Bindings already cleared." );
        this.target = null;

        target.ivBackgroundWeatherNews = null;
        target.tvAddressName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvHourType = null;
        target.tvTemperature = null;
        target.tvTypeTemperature = null;
        target.ivSummary = null;
        target.tvSummary = null;
        target.tvWind = null;
        target.tvRainProbability = null;
        target.tvMaxTemperature = null;
        target.tvMinTemperature = null;
        target.tvLinkToAppSettings = null;
        target.llAdsWeatherNews = null;
        target.llTurnOffFeature = null;
        target.llContentNews = null;
        target.containerWeatherNews = null;

        // Listeners are removed after the fields are nulled; each one still holds target, so
        // leaving them would keep it reachable from the views.
        backgroundView.setOnClickListener( null );
        backgroundView = null;
        appSettingsLinkView.setOnClickListener( null );
        appSettingsLinkView = null;
        gotItButton.setOnClickListener( null );
        gotItButton = null;
        moreDetailsButton.setOnClickListener( null );
        moreDetailsButton = null;
    }
}
