// Stand-in for the Tapsell Plus ad SDK's parameters of showing one ad network's response.
package ir.tapsell.plus.model.show;

import core.AdNetworkResponse;
import core.AdShowCallback;

public class AdNetworkShowParams {
    private final String adNetworkZoneId;
    private final AdNetworkResponse adResponse;
    private final AdShowCallback showCallback;

    public AdNetworkShowParams(String adNetworkZoneId, AdNetworkResponse adResponse, AdShowCallback showCallback) {
        this.adNetworkZoneId = adNetworkZoneId;
        this.adResponse = adResponse;
        this.showCallback = showCallback;
    }

    public String getAdNetworkZoneId() {
        return adNetworkZoneId;
    }

    public AdNetworkResponse getAdResponse() {
        return adResponse;
    }

    public AdShowCallback getShowCallback() {
        return showCallback;
    }
}
