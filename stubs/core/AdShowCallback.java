// Stand-in for the Tapsell Plus ad SDK's callback of showing one ad network's ad (ad SDK internals).
package core;

public interface AdShowCallback {
    void onShown(AdNetworkSuccessResult result);

    void onRewarded(AdNetworkSuccessResult result);

    void onError(AdNetworkErrorResult error);
}
