package com.weather.local.forecast.channel.helper;

import androidx.e.a.d;
import androidx.e.a.i;
import androidx.e.a.o;

public class FragmentUtils {

    public static void addFragment(d fragment, boolean addToBackStack, String tag, i fragmentManager, int container) {
        o ft = fragmentManager.a();
        ft.a(container, fragment, tag);
        if (addToBackStack) {
            ft.a(tag);
        } else {
            clearBackStack(fragmentManager);
        }
        ft.c();
    }

    public static void clearBackStack(i fragmentManager) {
        // The bound is re-read on every pass and the calls inside may change it; the check after
        // the loop covers anything left.
        for (int i = 0; i < fragmentManager.d(); ++i) {
            fragmentManager.c();
        }

        if (fragmentManager.d() > 0) {
            fragmentManager.a(null, 1);
        }
    }
}
