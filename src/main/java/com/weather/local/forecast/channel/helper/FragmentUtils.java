/*
 * Adds a fragment to a container in one transaction, and empties the back stack first when the new
 * fragment is not meant to be undone with Back.
 */
package com.weather.local.forecast.channel.helper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    public static void addFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager fragmentManager, int container) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        } else {
            // The pops run before commit, so the new fragment's add is never among the popped
            // entries.
            clearBackStack(fragmentManager);
        }
        ft.commit();
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStackImmediate();
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Flag 1 is POP_BACK_STACK_INCLUSIVE; with a null name it pops every entry still on
            // the stack after the loop.
            fragmentManager.popBackStack(null, 1);
        }
    }
}
