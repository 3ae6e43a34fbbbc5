/*
 * Opens store pages and a share chooser through implicit ACTION_VIEW and ACTION_SEND intents. Each
 * store method first tries a market-scheme URI. If no activity handles it, the method retries with
 * a plain address and silently drops any failure of that second try. The intents carry
 * FLAG_ACTIVITY_NEW_TASK so a non-Activity context can start them. shareApp builds one targeted
 * ACTION_SEND intent for each known app found on the device and offers them together in one
 * chooser.
 */
package com.weather.local.forecast.channel.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class StoreIntents {

    /**
     * Shows the store listing for the fixed package id below.
     */
    public static void openPlayStore(Context context) {
        String appPackageID = "com.weather.local.forecast.channel";
        Intent shopIntent = new Intent(Intent.ACTION_VIEW);
        shopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            shopIntent.setData(Uri.parse("market://details?id=" + appPackageID));
            context.startActivity(shopIntent);
        } catch (ActivityNotFoundException e) {
            try {
                shopIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageID));
                context.startActivity(shopIntent);
            } catch (Exception err) {
            }
        }
    }

    public static void openMoreApps(Context context) {
        String appPackageID = SharedPreference.getString(context, "MORE_APPS_INFO", "");
        if (appPackageID.isEmpty()) {
            appPackageID = "https://policy.example/home";
        }
        Intent shopIntent = new Intent(Intent.ACTION_VIEW);
        shopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            shopIntent.setData(Uri.parse("market://" + appPackageID));
            context.startActivity(shopIntent);
        } catch (ActivityNotFoundException e) {
            try {
                shopIntent.setData(Uri.parse("" + appPackageID));
                context.startActivity(shopIntent);
            } catch (Exception err) {
            }
        }
    }

    /**
     * Same steps as openPlayStore, with a different fixed package id.
     */
    public static void openOwnPlayStore(Context context) {
        String appPackageID = "com.weather.today.forecast.local";
        Intent shopIntent = new Intent(Intent.ACTION_VIEW);
        shopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            shopIntent.setData(Uri.parse("market://details?id=" + appPackageID));
            context.startActivity(shopIntent);
        } catch (ActivityNotFoundException e) {
            try {
                shopIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageID));
                context.startActivity(shopIntent);
            } catch (Exception err) {
            }
        }
    }

    /**
     * Candidates are tried in list order. The first one found becomes the chooser's main intent,
     * and the rest go into EXTRA_INITIAL_INTENTS as extra entries. If none are found, nothing is
     * shown, and any failure while starting the chooser is ignored.
     */
    public static void shareApp(Context context) {
        if (context == null) return;

        List<Intent> shareAppIntentList = new ArrayList<>();
        String[] shareAppNameList = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        Intent shareAppIntent;
        for (String appName: shareAppNameList) {
            shareAppIntent = createShareIntent(context, appName);
            if (shareAppIntent != null) {
                shareAppIntentList.add(shareAppIntent);
            }
        }

        if (!shareAppIntentList.isEmpty()) {
            try {
                Intent mainIntent = shareAppIntentList.remove(0);

                Intent chooserIntent = Intent.createChooser(mainIntent, "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareAppIntentList.toArray(new Parcelable[shareAppIntentList.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception ignored) {

            }
        }
    }

    private static Intent createShareIntent(Context context, String host) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        if (host.equals("gmail")) {
            sharingIntent.setType("*/*");
        } else {
            sharingIntent.setType("text/plain");
        }

        // loop through each activities for apps
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(host) ||
                        info.activityInfo.name.toLowerCase().contains(host)) {
                    // The shared text is a fixed store link built from a constant package id.
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id="
                            + "com.example.weather.forecast.local.accurateweather.widget");
                    sharingIntent.setPackage(info.activityInfo.packageName);

                    return sharingIntent;
                }
            }
        }
        return null;
    }
}
