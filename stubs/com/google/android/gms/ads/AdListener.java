// Stand-in for Google Mobile Ads' AdListener (not served here): a class whose callbacks do nothing by default.
package com.google.android.gms.ads;

public class AdListener {

    /**
     * Only onAdClosed exists in this stub; the real AdListener also has onAdLoaded, onAdOpened and
     * other callbacks.
     */
    public void onAdClosed() {
    }
}
