// Stand-in for the Tapsell Plus ad SDK's base of a rewarded ad network adapter (ad SDK internals).
package rewarded;

import core.AdNetworkSuccessResult;
import core.BaseAdNetwork;
import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;

public abstract class BaseRewardedNetwork extends BaseAdNetwork<GeneralAdRequestParams, AdNetworkShowParams> {
    public void sendRewarded(AdNetworkSuccessResult result) {
        showCallback.onRewarded(result);
    }
}
