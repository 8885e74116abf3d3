package com.zensarel.KissFM.Appleton;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad network. The app's ad network is "none", so there is never an ad view to
 * give.
 */
final class AdLoader {
    private AdLoader() {}

    static View getAdView(Activity activity) {
        return null;
    }
}
