// Stand-in for the Tapsell Plus ad SDK's base of a banner ad network adapter (ad SDK internals).
package banner;

import android.view.ViewGroup;

import core.AdNetworkResponse;
import core.BaseAdNetwork;
import ir.tapsell.plus.model.request.StandardBannerAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkStandardShowParams;

public abstract class BaseBannerNetwork extends BaseAdNetwork<StandardBannerAdRequestParams, AdNetworkStandardShowParams> {
    public void destroyAd(AdNetworkResponse adNetworkResponse, ViewGroup adContainer) {
        adContainer.removeAllViews();
        setShown(false);
    }
}
