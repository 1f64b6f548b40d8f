// Stand-in for the AdColony ad SDK: every request is filled at once with a blank ad.
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;

public class AdColony {
    private static Context context;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        context = activity.getApplicationContext();
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize adSize) {
        listener.onRequestFilled(new AdColonyAdView(context));
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        listener.onRequestFilled(new AdColonyInterstitial());
        return true;
    }

    /**
     * The listener is dropped, so onReward never fires, unlike AdColony, which reports each earned
     * reward to it.
     */
    public static boolean setRewardListener(AdColonyRewardListener listener) {
        return true;
    }
}
