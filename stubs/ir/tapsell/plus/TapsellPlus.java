// Stand-in for the Tapsell Plus ad SDK's entry point (ir.tapsell.plus.TapsellPlus): a plain one that serves no ads.
package ir.tapsell.plus;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

public class TapsellPlus {
    private static final String NO_AD = "no ad: this build has no ad network";

    public static void initialize(Context context, String appKey, TapsellPlusInitListener listener) {
        // Always fails here, while the SDK sets up its ad networks and then reports success.
        listener.onInitializeFailed(AdNetworks.TAPSELL, new AdNetworkError(NO_AD));
    }

    public static void setGDPRConsent(Context context, boolean consent) {
    }

    public static void requestStandardBannerAd(Activity activity, String zoneId, TapsellPlusBannerType type, AdRequestCallback callback) {
        // Fails at once here, while the SDK fetches a banner ad.
        callback.error(NO_AD);
    }

    public static void showStandardBannerAd(Activity activity, String responseId, ViewGroup container, AdShowListener listener) {
        listener.onError(new TapsellPlusErrorModel());
    }

    public static void destroyStandardBanner(Activity activity, String responseId, ViewGroup container) {
    }

    public static void requestInterstitialAd(Activity activity, String zoneId, AdRequestCallback callback) {
        callback.error(NO_AD);
    }

    public static void showInterstitialAd(Activity activity, String responseId, AdShowListener listener) {
        listener.onError(new TapsellPlusErrorModel());
    }
}
