package com.weather.local.forecast.channel.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.MainActivity;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.activities.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScratchTest {
    @Before
    public void setUp() throws Exception { org.robolectric.shadows.ShadowLog.stream = System.out; TestSupport.startServer(); }
    @After
    public void tearDown() { TestSupport.stopServer(); }

    @Test
    public void explore() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.waitFor(() -> false, 2000);
        s.findViewById(R.id.tvDone).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        System.out.println("NEXT " + next);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("SPLASH " + m.findViewById(R.id.rl_splash).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(4600, TimeUnit.MILLISECONDS);
        System.out.println("SPLASH " + m.findViewById(R.id.rl_splash).getVisibility());
        TestSupport.waitFor(() -> false, 8000);
        System.out.println("TITLE " + ((TextView) m.findViewById(R.id.tvTitle)).getText());
        androidx.viewpager.widget.ViewPager p = m.findViewById(R.id.pager);
        System.out.println("PAGER " + p.getCurrentItem() + " / " + p.getAdapter().getCount());
        System.out.println("ADDR " + android.preference.PreferenceManager.getDefaultSharedPreferences(m).getAll());
        for (androidx.fragment.app.Fragment f : m.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f + " " + (f.getView() == null ? "" : ((TextView) f.getView().findViewById(R.id.tvTemperature)).getText()));
    }

    static void print(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(ind + v.getClass().getSimpleName() + " " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
