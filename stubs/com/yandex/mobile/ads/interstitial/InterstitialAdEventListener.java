/*
 * Stand-in for the ad SDK (com.yandex.mobile.ads), which no registry here serves: the members the
 * app calls, with no network and no ads; every load succeeds at once.
 */
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
    void onAdShown();

    void onAdFailedToShow(AdError adError);

    void onAdDismissed();

    void onAdClicked();

    void onAdImpression(ImpressionData impressionData);
}
