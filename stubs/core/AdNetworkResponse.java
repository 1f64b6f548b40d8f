// Stand-in for the Tapsell Plus ad SDK's base of one ad network's filled response (ad SDK internals).
package core;

public class AdNetworkResponse {
    final String responseId;

    protected AdNetworkResponse(String responseId) {
        this.responseId = responseId;
    }
}
