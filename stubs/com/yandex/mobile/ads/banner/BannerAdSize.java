/*
 * Stand-in for the ad SDK (com.yandex.mobile.ads), which no registry here serves: the members the
 * app calls, with no network and no ads; every load succeeds at once.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    final int widthDp;
    final int heightDp;

    private BannerAdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static BannerAdSize sticky(Context context, int widthDp) {
        return new BannerAdSize(widthDp, 50);
    }

    public static BannerAdSize inline(Context context, int widthDp, int maxHeightDp) {
        return new BannerAdSize(widthDp, maxHeightDp);
    }
}
