// Stand-in for the Tapsell Plus ad SDK's callback of a request to one ad network (ad SDK internals).
package core;

public interface AdRequestCallback2 {
    void onResponse(AdNetworkResponse response);

    void onError(AdNetworkErrorResult error);
}
