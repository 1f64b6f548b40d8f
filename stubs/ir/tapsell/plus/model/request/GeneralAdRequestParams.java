// Stand-in for the Tapsell Plus ad SDK's parameters of a request to one ad network.
package ir.tapsell.plus.model.request;

import android.app.Activity;

public class GeneralAdRequestParams {
    private final Activity activity;
    private final String adNetworkZoneId;

    public GeneralAdRequestParams(Activity activity, String adNetworkZoneId) {
        this.activity = activity;
        this.adNetworkZoneId = adNetworkZoneId;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAdNetworkZoneId() {
        return adNetworkZoneId;
    }
}
