// Stand-in for the Tapsell Plus ad SDK's parameters of showing one ad network's banner in a container.
package ir.tapsell.plus.model.show;

import android.view.ViewGroup;

import core.AdNetworkResponse;
import core.AdShowCallback;

public class AdNetworkStandardShowParams extends AdNetworkShowParams {
    private final ViewGroup adContainer;

    public AdNetworkStandardShowParams(String adNetworkZoneId, AdNetworkResponse adResponse, ViewGroup adContainer, AdShowCallback showCallback) {
        super(adNetworkZoneId, adResponse, showCallback);
        this.adContainer = adContainer;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }
}
