// Stand-in for the Tapsell Plus ad SDK's base of an ad network adapter: it keeps the callbacks of the
// current request and show and passes the adapter's results to them (ad SDK internals).
package core;

import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;

public abstract class BaseAdNetwork<R extends GeneralAdRequestParams, S extends AdNetworkShowParams> {
    private AdRequestCallback2 requestCallback;
    protected AdShowCallback showCallback;
    private boolean shown;

    public void requestAd(R adParams, AdRequestCallback2 callback) {
        requestCallback = callback;
    }

    public void showAd(S showParams) {
        showCallback = showParams.getShowCallback();
    }

    protected void sendRequestResponse(AdNetworkResponse response) {
        requestCallback.onResponse(response);
    }

    protected void sendRequestError(AdNetworkErrorResult error) {
        requestCallback.onError(error);
    }

    protected void sendShowSuccess(AdNetworkSuccessResult result) {
        showCallback.onShown(result);
    }

    protected void sendShowError(AdNetworkErrorResult error) {
        showCallback.onError(error);
    }

    protected void setShown(boolean shown) {
        this.shown = shown;
    }
}
