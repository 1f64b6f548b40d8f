// Stand-in for the Tapsell Plus ad SDK's parameters of a banner request to one ad network.
package ir.tapsell.plus.model.request;

import android.app.Activity;

import ir.tapsell.plus.TapsellPlusBannerType;

public class StandardBannerAdRequestParams extends GeneralAdRequestParams {
    private final TapsellPlusBannerType tapsellPlusBannerType;

    public StandardBannerAdRequestParams(Activity activity, String adNetworkZoneId, TapsellPlusBannerType tapsellPlusBannerType) {
        super(activity, adNetworkZoneId);
        this.tapsellPlusBannerType = tapsellPlusBannerType;
    }

    public TapsellPlusBannerType getTapsellPlusBannerType() {
        return tapsellPlusBannerType;
    }
}
