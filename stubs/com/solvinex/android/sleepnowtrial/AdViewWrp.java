package com.solvinex.android.sleepnowtrial;

import android.app.Activity;

/**
 * Stand-in for the ad wrapper: the ad service is not rebuilt, so it shows no ad.
 */
public class AdViewWrp {

    public static AdViewWrp getInstance(Activity activity) {
        return new AdViewWrp();
    }

    public void init(Activity activity, Object adListener) {
    }
}
