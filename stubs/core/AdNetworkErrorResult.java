// Stand-in for the Tapsell Plus ad SDK's error of one ad network (ad SDK internals).
package core;

import ir.tapsell.plus.model.AdNetworkEnum;

public class AdNetworkErrorResult {
    public final String zoneId;
    public final AdNetworkEnum adNetwork;
    public final String message;

    public AdNetworkErrorResult(String zoneId, AdNetworkEnum adNetwork, String message) {
        this.zoneId = zoneId;
        this.adNetwork = adNetwork;
        this.message = message;
    }
}
