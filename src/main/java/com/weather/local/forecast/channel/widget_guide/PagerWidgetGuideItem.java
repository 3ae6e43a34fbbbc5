package com.weather.local.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.e.a.d;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.e_2;
import com.c.a.g_2;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;

/**
 * One page of the guide. It shows a WidgetGuide's text and image, passed in the arguments under
 * "widgetGuide".
 */
public class PagerWidgetGuideItem extends d {

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    private WidgetGuide guide;
    Unbinder unbinder;

    public PagerWidgetGuideItem() {
    }

    public static PagerWidgetGuideItem newInstance(WidgetGuide guide) {

        Bundle args = new Bundle();
        // The key must match the one read back in a(Bundle).
        args.putParcelable("widgetGuide", guide);

        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Instances need the arguments from newInstance. Without them guide stays null for the
        // view setup below.
        if (j() != null) {
            guide = j().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        tvStepDescription.setText(guide.text);
        loadImage(l(), guide.iconResId, ivStepOfGuide);
    }

    /**
     * The same resource id is passed both to load and to a(imageResId). Any exception is logged
     * and the view is left unchanged.
     */
    public void loadImage(Context context, int imageResId, ImageView imv) {
        try {
            e_2.b(context)
                    .a(Integer.valueOf(imageResId))
                    .d()
                    .a(imageResId)
                    .a(g_2.IMMEDIATE)
                    .a(imv);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void f() {
        super.f();
        // unbind throws if it runs twice for the same binding.
        unbinder.unbind();
    }
}
