// Stand-in for the Tapsell Plus ad SDK's base of a full-screen ad network adapter (ad SDK internals).
package interstitial;

import core.BaseAdNetwork;
import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;

public abstract class BaseInterstitialNetwork extends BaseAdNetwork<GeneralAdRequestParams, AdNetworkShowParams> {
}
