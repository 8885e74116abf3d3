package com.zensarel.KissFM.Appleton;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: with the ad network "none" there is no ad, so the ad layout is
 * hidden.
 */
final class AdManager {
    private AdManager() {}

    static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) return;
        View adView = AdLoader.getAdView(activity);
        if (adView == null) {
            adLayout.setVisibility(View.GONE);
        }
        else {
            adLayout.addView(adView);
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ads have nothing to resume when there are none.
     */
    static void resume() {}
}
