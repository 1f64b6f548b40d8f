/*
 * Requests and shows AdColony rewarded videos, which the SDK serves as interstitials. requestAd
 * configures the SDK on the caller's thread, then posts the request through
 * AdThreadHelper.runOnMainThread. showAd validates the response, registers an
 * AdColonyRewardListener2 bound to this show and then shows the ad, so sendRewarded fires when
 * AdColony grants the reward.
 */
package ir.tapsell.plus.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

import rewarded.BaseRewardedNetwork;

import ir.tapsell.plus.model.AdNetworkEnum;
import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;
import ir.tapsell.plus.Logger;
import ir.tapsell.plus.AdThreadHelper;

import core.AdNetworkErrorResult;
import core.AdRequestCallback2;
import config.AdNetworkConfig;

public class AdColonyRewardedVideoNetwork extends BaseRewardedNetwork {
    @Override
    public void requestAd(GeneralAdRequestParams adParams, AdRequestCallback2 callback) {
        super.requestAd(adParams, callback);
        Logger.i(false, "AdColonyRewardedVideo", "requestRewardedVideoAd() Called.");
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
        AdThreadHelper.runOnMainThread(() -> requestRewardedAd(adParams));
    }

    private void requestRewardedAd(GeneralAdRequestParams adParams) {
        // Only a filled request is reported, wrapped with a null banner.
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
        Logger.i(false, "AdColonyRewardedVideo", "showRewardedVideoAd() Called.");
        // A wrong response type, a missing interstitial or an expired one each end with a show
        // error, and no reward listener is registered.
        if (!(showParams.getAdResponse() instanceof AdColonyAdResponse)) {
            Logger.i(false, "AdColonyRewardedVideo", "The Ad Response Is Not Instance of " + AdNetworkEnum.AD_COLONY.name());
            sendShowError(new AdNetworkErrorResult(showParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Response Is Not Instance of " + AdNetworkEnum.AD_COLONY.name()));
            return;
        }
        AdColonyAdResponse adResponse = (AdColonyAdResponse) showParams.getAdResponse();
        if (adResponse.getInterstitial() == null) {
            Logger.i(false, "AdColonyRewardedVideo", "The Ad Is Null to Show!");
            sendShowError(new AdNetworkErrorResult(showParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Is Null to Show!"));
            return;
        }
        if (adResponse.getInterstitial().isExpired()) {
            Logger.i(false, "AdColonyRewardedVideo", "The Ad is Expired!");
            sendShowError(new AdNetworkErrorResult(showParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad is Expired!"));
            return;
        }
        // The reward listener is registered before the show is posted, so it is in place when the
        // video plays. AdColony keeps a single reward listener, so each show replaces the one from
        // the previous show.
        AdColony.setRewardListener(new AdColonyRewardListener2(this, showParams));
        AdThreadHelper.runOnMainThread(() -> showRewardedAd(adResponse));
    }

    private static void showRewardedAd(AdColonyAdResponse adResponse) {
        adResponse.getInterstitial().show();
    }
}
