/*
 * Stand-in for the ad SDK (com.yandex.mobile.ads), which no registry here serves: the members the
 * app calls, with no network and no ads; every load succeeds at once.
 */
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;

public interface InterstitialAdLoadListener {
    void onAdLoaded(InterstitialAd ad);

    void onAdFailedToLoad(AdRequestError error);
}
