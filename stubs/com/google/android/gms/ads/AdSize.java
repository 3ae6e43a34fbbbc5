// Stand-in for Google Mobile Ads 17.x AdSize: the two sizes the app asks for (320x50 and 300x250 dp in the real SDK).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
