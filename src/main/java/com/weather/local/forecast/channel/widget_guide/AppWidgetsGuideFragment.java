/*
 * Shows a four-page walkthrough in a ViewPager with a dot indicator and a single next/done button.
 * onCreateView inflates the layout and binds the view fields through ButterKnife. onViewCreated
 * then builds the guide list, hands that same list to the pager adapter, links the indicator to
 * the pager and sets the button for page 0. Both the page-change listener and the button click
 * compare the page against the guide count. On the last page the button shows the done text, and a
 * further click calls the activity's back handling; on any other page the click advances one page.
 * The bindings are released in onDestroyView.
 */
package com.weather.local.forecast.channel.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    /**
     * Shared by reference with the adapter, so the adapter's getCount follows this list's size;
     * createGuides clears it first so that a recreated view does not append a second set of four
     * pages.
     */
    private List<WidgetGuide> guides = new ArrayList<>();
    private GuidePagerAdapter adapter;

    private Unbinder unbinder;
    private Context context;

    public AppWidgetsGuideFragment() {

    }

    public static AppWidgetsGuideFragment newInstance() {

        Bundle args = new Bundle();

        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // Fills the @BindView fields, which stay null until this runs, so onViewCreated depends on
        // it; the returned Unbinder is kept for onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);

        createGuides();
        // The pages are this fragment's children, so they go when the guide closes.
        adapter = new GuidePagerAdapter(getChildFragmentManager(), guides);
        pagerWidgetGuide.setAdapter(adapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The page listener is attached only after this, so the button for the first page is set
        // directly here.
        updateNavigation(0);

        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void createGuides() {
        guides.clear();
        guides.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guides.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guides.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guides.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    private void updateNavigation(int position) {
        // With four guides the last index is 3: positions 0 to 2 show the next label and arrow,
        // and position 3 shows the done label and check icon.
        if (position == guides.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // Uses the same last-index test as updateNavigation; on any other page, moving to the
        // current item plus one fires onPageSelected, which then updates the button.
        if (pagerWidgetGuide.getCurrentItem() == (guides.size() - 1)) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    // Swallows clicks on the container.
    @OnClick(R.id.rl_container)
    void fakeClick() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and both click listeners, so the view fields are null until
        // the next onCreateView.
        unbinder.unbind();
    }
}
