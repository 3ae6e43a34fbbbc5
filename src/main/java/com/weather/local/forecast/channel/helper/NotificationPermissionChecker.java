/*
 * Reports whether the app may post notifications. It asks AppOpsManager, through reflection, for
 * the mode of the notification operation for this package and uid. The context is stored at
 * construction and used on every call.
 */
package com.weather.local.forecast.channel.helper;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionChecker {
    private Context context;

    public NotificationPermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Below API 19 there is no AppOpsManager to ask, so the answer is always true. On newer
     * releases, the op code is read from the OP_POST_NOTIFICATION field and passed with the uid
     * and package name to checkOpNoThrow. Only MODE_ALLOWED counts as enabled.
     */
    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class<?> appOpsClass;

            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the object passed to get is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                return (Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Any of the caught reflection failures ends here and reports notifications as
            // disabled.
            return false;
        } else {
            return true;
        }
    }
}
