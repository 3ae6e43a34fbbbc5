// Stand-in for RuntimePermissions of the maker's utility library (com.utility): location and overlay permission checks, location request.
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public final class RuntimePermissions {
    // MainActivity.onRequestPermissionsResult handles the answer under this code.
    private static final int REQUEST_CODE_LOCATION = 1004;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private RuntimePermissions() {
    }

    public static boolean checkAccessLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        for (String permission : LOCATION_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for both location permissions. Only an Activity can ask; any other context is ignored.
     */
    public static void requestLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23 && context instanceof Activity) {
            ((Activity) context).requestPermissions(LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
        }
    }

    public static boolean checkOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
