// Stand-in for the Tapsell Plus ad SDK's success of one ad network (ad SDK internals).
package core;

public class AdNetworkSuccessResult {
    public final String zoneId;

    public AdNetworkSuccessResult(String zoneId) {
        this.zoneId = zoneId;
    }
}
