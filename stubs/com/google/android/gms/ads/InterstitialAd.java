// Stand-in for Google Mobile Ads 17.x InterstitialAd: loads never fill, so it is never loaded and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports "no fill" later on the main looper, never from inside this call.
     */
    public void loadAd(AdRequest request) {
        AdView.postNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
