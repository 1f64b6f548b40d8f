/*
 * Requests and shows AdColony interstitial ads. requestAd configures the SDK with the GDPR option,
 * app id and zone, then requests an interstitial and wraps a filled one in AdColonyAdResponse.
 * showAd validates that response before showing it.
 */
package ir.tapsell.plus.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

import interstitial.BaseInterstitialNetwork;

import ir.tapsell.plus.model.AdNetworkEnum;
import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;
import ir.tapsell.plus.Logger;
import ir.tapsell.plus.AdThreadHelper;

import core.AdNetworkErrorResult;
import core.AdRequestCallback2;
import config.AdNetworkConfig;

public class AdColonyInterstitialNetwork extends BaseInterstitialNetwork {
    @Override
    public void requestAd(GeneralAdRequestParams adParams, AdRequestCallback2 callback) {
        super.requestAd(adParams, callback);
        Logger.i(false, "AdColonyInterstitial", "requestInterstitialAd() Called.");
        AdColonyAppOptions adColonyAppOptions = new AdColonyAppOptions();
        // Consent recorded in AdNetworkConfig marks GDPR as required with consent string "1".
        if (AdNetworkConfig.getInstance().gdprConsentGiven) {
            adColonyAppOptions
                    .setPrivacyFrameworkRequired("GDPR", true)
                    .setPrivacyConsentString("GDPR", "1");
        }
        AdColony.configure(
                adParams.getActivity(),
                adColonyAppOptions,
                AdNetworkConfig.getInstance().adNetworkKeys.adColonyId,
                adParams.getAdNetworkZoneId()
        );
        // Unlike the banner and rewarded classes, this request is made directly on the caller's
        // thread; only a filled request is reported.
        AdColony.requestInterstitial(adParams.getAdNetworkZoneId(), new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                sendRequestResponse(new AdColonyAdResponse(adColonyInterstitial, null));
            }
        });
    }

    @Override
    public void showAd(AdNetworkShowParams showParams) {
        super.showAd(showParams);
        Logger.i(false, "AdColonyInterstitial", "showInterstitialAd() Called.");
        // Three checks run in order, and each failure ends with a show error. The response must be
        // an AdColonyAdResponse, must hold an interstitial and must not be expired, so a
        // banner-only response fails the second check.
        if (!(showParams.getAdResponse() instanceof AdColonyAdResponse)) {
            Logger.i(false, "AdColonyInterstitial", "The Ad Response Is Not Instance of " + AdNetworkEnum.AD_COLONY.name());
            sendShowError(new AdNetworkErrorResult(showParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Response Is Not Instance of " + AdNetworkEnum.AD_COLONY.name()));
            return;
        }
        AdColonyAdResponse adResponse = (AdColonyAdResponse) showParams.getAdResponse();
        if (adResponse.getInterstitial() == null) {
            Logger.i(false, "AdColonyInterstitial", "The Ad Is Null to Show!");
            sendShowError(new AdNetworkErrorResult(showParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Is Null to Show!"));
            return;
        }
        if (adResponse.getInterstitial().isExpired()) {
            Logger.i(false, "AdColonyInterstitial", "The Ad is Expired!");
            sendShowError(new AdNetworkErrorResult(showParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad is Expired!"));
            return;
        }
        // Only the final show call is handed to AdThreadHelper.runOnMainThread.
        AdThreadHelper.runOnMainThread(() -> showInterstitial(adResponse));
    }

    private static void showInterstitial(AdColonyAdResponse adResponse) {
        adResponse.getInterstitial().show();
    }
}
