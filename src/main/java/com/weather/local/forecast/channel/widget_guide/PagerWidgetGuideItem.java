/*
 * Displays one guide step as an image and a description text. newInstance puts the WidgetGuide in
 * the argument bundle under "widgetGuide", and onCreate reads it back into the guide field.
 * onCreateView inflates and binds the two views, and onViewCreated fills them from the guide. The
 * image is loaded through Glide, and any failure is only logged.
 */
package com.weather.local.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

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
        // The key must match the one read back in onCreate(Bundle).
        args.putParcelable("widgetGuide", guide);

        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework keeps a fragment's arguments when it recreates the fragment, so the guide
        // is restored from them after a restart as well.
        if (getArguments() != null) {
            guide = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on onCreate having read guide from the arguments, so this fragment is meant to be
        // created through newInstance.
        tvStepDescription.setText(guide.text);
        loadImage(getContext(), guide.iconResId, ivStepOfGuide);
    }

    /**
     * The same resource id is passed both to load and to placeholder(imageResId). Any exception is logged
     * and the view is left unchanged.
     */
    public void loadImage(Context context, int imageResId, ImageView imv) {
        try {
            // Boxing the id selects Glide's resource-id load; dontAnimate shows the image without
            // a fade, and IMMEDIATE asks for this request ahead of others queued.
            Glide.with(context)
                    .load(Integer.valueOf(imageResId))
                    .dontAnimate()
                    .placeholder(imageResId)
                    .priority(Priority.IMMEDIATE)
                    .into(imv);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
