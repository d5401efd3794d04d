/*
 * Stand-in for the ad SDK (com.yandex.mobile.ads), which no registry here serves: the members the
 * app calls, with no network and no ads; every load succeeds at once.
 */
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    InterstitialAd() {
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /** Shown and at once dismissed: there is no ad to show. */
    public void show(Activity activity) {
        if (listener != null) {
            listener.onAdShown();
        }
        if (listener != null) {
            listener.onAdDismissed();
        }
    }
}
