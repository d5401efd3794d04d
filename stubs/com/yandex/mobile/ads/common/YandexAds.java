/*
 * Stand-in for the ad SDK (com.yandex.mobile.ads), which no registry here serves: the members the
 * app calls, with no network and no ads; every load succeeds at once.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class YandexAds {
    public interface InitializationListener {
        void onInitializationCompleted();
    }

    private YandexAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
