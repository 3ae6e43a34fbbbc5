/*
 * Builds Google Mobile Ads requests, banner and interstitial ad objects, and places banners into
 * containers. Every factory starts loading at once, using a request from buildAdRequest. When
 * FeatureFlags.testAds is on, that request registers this device as a test device through
 * getHashedDeviceId, and the banner factories swap in the test banner unit id. Banners come back
 * GONE and unattached, so a caller then hands one to showBannerAd. That method moves the banner
 * into the target container, or hides the container when ads are off or the view is null.
 */
package com.weather.local.forecast.channel.helper;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.utility.DebugLog;
import com.weather.local.forecast.channel.FeatureFlags;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdUtils {
    /**
     * Only the test flag changes the request; otherwise it is a plain default request.
     */
    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (FeatureFlags.testAds) {
            builder.addTestDevice(getHashedDeviceId(context));
        }
        return builder.build();
    }

    /**
     * Only the container's visibility is set here; the ad view's own visibility is left as the
     * factory or its listener made it. Any exception is logged, not thrown.
     */
    public static void showBannerAd(ViewGroup viewGroup, AdView adView) {
        try {
            if (FeatureFlags.adsEnabled && adView != null) {
                if (adView.getParent() != null) {
                    // Already in this container means nothing to do, and the container keeps
                    // whatever visibility it had. A view may have only one parent, so a different
                    // parent is emptied first, or addView would throw IllegalStateException.
                    if (adView.getParent() == viewGroup)
                        return;
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }

                viewGroup.setVisibility(View.VISIBLE);
                // Clearing first leaves the ad as the container's only child.
                viewGroup.removeAllViews();
                viewGroup.addView(adView);
            } else {
                viewGroup.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The ad starts loading before it is returned, and the unit id is used exactly as given:
     * unlike the banner factories, there is no test-id swap here.
     */
    public static InterstitialAd createInterstitialAd(Context context, String id, AdListener listener) {
        InterstitialAd mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(id);
        if (listener != null) {
            mInterstitialAd.setAdListener(listener);
        }
        mInterstitialAd.loadAd(AdUtils.buildAdRequest(context));
        return mInterstitialAd;
    }

    public static AdView createBannerAd(Context context, String id, AdListener listener) {
        // A null context gives null rather than an exception, so callers must check the result.
        if (context == null) return null;

        if (FeatureFlags.testAds) {
            id = context.getString(R.string.banner_test_id);
        }
        // Built on the application context, whereas createLargeBannerAd uses the given context
        // directly.
        AdView mAdView = new AdView(context.getApplicationContext());
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(id);
        if (listener != null) {
            mAdView.setAdListener(listener);
        }
        mAdView.setVisibility(View.GONE);
        mAdView.loadAd(AdUtils.buildAdRequest(context));

        return mAdView;
    }

    public static AdView createLargeBannerAd(Context context, String id, AdListener listener) {
        if (context == null) return null;

        if (FeatureFlags.testAds) {
            id = context.getString(R.string.banner_test_id);
        }
        AdView mAdView = new AdView(context);
        // MEDIUM_RECTANGLE is the 300x250 size; the other steps match createBannerAd.
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId(id);
        if (listener != null) {
            mAdView.setAdListener(listener);
        }
        mAdView.setVisibility(View.GONE);
        mAdView.loadAd(AdUtils.buildAdRequest(context));

        return mAdView;
    }

    /**
     * Unlike the other banner factories, the unit id comes from resources instead of a parameter,
     * and the listener is set even when it is null.
     */
    public static AdView createDefaultBannerAd(Context context, AdListener listener) {
        AdView mAdView = new AdView(context);
        mAdView.setAdSize(AdSize.BANNER);
        if (FeatureFlags.testAds) {
            mAdView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        } else {
            mAdView.setAdUnitId(context.getResources().getString(R.string.banner_id));
        }
        mAdView.setAdListener(listener);
        mAdView.setVisibility(View.GONE);
        mAdView.loadAd(AdUtils.buildAdRequest(context));

        return mAdView;
    }

    /**
     * Hashes the Settings.Secure ANDROID_ID with MD5 and renders the 16 digest bytes as 32
     * uppercase hex digits. If MD5 is unavailable, it returns the empty string.
     */
    public static String getHashedDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(androidId.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String, two digits per byte
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps the signed byte into 0..255, so byte -1 gives "ff" rather
                // than "ffffffff". Byte 10 gives "a", which is padded below to "0a" and uppercased
                // at the end to "0A".
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        return "";
    }
}
