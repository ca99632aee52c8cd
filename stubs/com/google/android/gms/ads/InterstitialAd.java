// Stand-in for Google Mobile Ads' InterstitialAd (not served here): no ad ever loads, so isLoaded() is
// always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        // Never called back: no ad opens or closes.
    }

    /**
     * There is no ad unit id check here; the real loadAd throws IllegalStateException when no id
     * was set.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
