/*
 * Stand-in for the ad SDK (com.yandex.mobile.ads), which no registry here serves: the members the
 * app calls, with no network and no ads; every load succeeds at once.
 */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface BannerAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdClicked();

    void onImpression(ImpressionData impressionData);
}
