/*
 * Fetches and displays AdColony banner ads for the mediation layer. requestAd calls the base
 * requestAd with the callback, maps the requested banner type to an AdColony size and configures
 * the SDK with the app id and zone. A filled view is then reported through sendRequestResponse,
 * wrapped in AdColonyAdResponse. showAd checks that response and adds its view to an empty
 * container, and destroyAd destroys the view.
 */
package ir.tapsell.plus.adcolony;

import android.view.ViewGroup;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;

import adsize.BannerSizeMapper;
import banner.BaseBannerNetwork;

import ir.tapsell.plus.model.AdNetworkEnum;
import ir.tapsell.plus.model.request.StandardBannerAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkStandardShowParams;
import ir.tapsell.plus.Logger;
import ir.tapsell.plus.AdThreadHelper;

import core.AdNetworkErrorResult;
import core.AdNetworkSuccessResult;
import core.AdNetworkResponse;
import core.AdRequestCallback2;
import config.AdNetworkConfig;

public class AdColonyBannerNetwork extends BaseBannerNetwork {

    @Override
    public void requestAd(StandardBannerAdRequestParams standardBannerAdRequestParams, AdRequestCallback2 callback) {
        super.requestAd(standardBannerAdRequestParams, callback);
        // The SDK request is handed to AdThreadHelper.runOnMainThread rather than made on the
        // caller's thread.
        AdThreadHelper.runOnMainThread(() -> requestBannerAd(standardBannerAdRequestParams));
    }

    private void requestBannerAd(StandardBannerAdRequestParams standardBannerAdRequestParams) {
        AdColonyAdSize adSize = BannerSizeMapper.getAdColonyAdSize(standardBannerAdRequestParams.getTapsellPlusBannerType());
        // An unsupported banner type fails the request before the SDK is configured.
        if (adSize == null) {
            Logger.d("AdColonyStandardBanner", "This Banner Size is not Valid for AdColony!");
            sendRequestError(new AdNetworkErrorResult(
                    standardBannerAdRequestParams.getAdNetworkZoneId(),
                    AdNetworkEnum.AD_COLONY,
                    "This Banner Size is not Valid for AdColony!"
            ));
            return;
        }
        AdColonyAppOptions adColonyAppOptions = new AdColonyAppOptions();
        // With consent recorded in AdNetworkConfig, the GDPR framework is marked required and the
        // consent string is set to "1"; otherwise the options keep their defaults.
        if (AdNetworkConfig.getInstance().gdprConsentGiven) {
            adColonyAppOptions
                    .setPrivacyFrameworkRequired("GDPR", true)
                    .setPrivacyConsentString("GDPR", "1");
        }
        // configure runs on every request, with this zone id as the only zone.
        AdColony.configure(
                standardBannerAdRequestParams.getActivity(),
                adColonyAppOptions,
                AdNetworkConfig.getInstance().adNetworkKeys.adColonyId,
                standardBannerAdRequestParams.getAdNetworkZoneId()
        );
        // Only a filled request is reported, since the listener overrides no other callback; the
        // response's interstitial stays null.
        AdColony.requestAdView(standardBannerAdRequestParams.getAdNetworkZoneId(), new AdColonyAdViewListener() {
            @Override
            public void onRequestFilled(AdColonyAdView adColonyAdView) {
                sendRequestResponse(new AdColonyAdResponse(null, adColonyAdView));
            }
        }, adSize);
    }

    @Override
    public void showAd(AdNetworkStandardShowParams standardShowParams) {
        super.showAd(standardShowParams);
        Logger.i(false, "AdColonyStandardBanner", "showStandardBannerAd() Called.");
        // A response from another network, or one without a banner view, is rejected with a show
        // error before anything touches the container.
        if (!(standardShowParams.getAdResponse() instanceof AdColonyAdResponse)) {
            Logger.i(false, "AdColonyStandardBanner", "The Ad Response Is Not Instance of " + AdNetworkEnum.AD_COLONY.name());
            sendShowError(new AdNetworkErrorResult(standardShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Response Is Not Instance of " + AdNetworkEnum.AD_COLONY.name()));
            return;
        }
        AdColonyAdResponse adResponse = (AdColonyAdResponse) standardShowParams.getAdResponse();
        if (adResponse.getBannerView() == null) {
            Logger.i(false, "AdColonyStandardBanner", "The Ad Is Null to Show!");
            sendShowError(new AdNetworkErrorResult(standardShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Is Null to Show!"));
            return;
        }
        AdThreadHelper.runOnMainThread(() -> showBannerAd(standardShowParams, adResponse));
    }

    private void showBannerAd(AdNetworkStandardShowParams standardShowParams, AdColonyAdResponse adResponse) {
        // A container that already has a child is refused, so one container holds at most one
        // banner from this class; setShown(true) follows only a successful add.
        if (standardShowParams.getAdContainer().getChildCount() == 0) {
            standardShowParams.getAdContainer().addView(adResponse.getBannerView());
            sendShowSuccess(new AdNetworkSuccessResult(standardShowParams.getAdNetworkZoneId()));
            setShown(true);
        } else {
            sendShowError(new AdNetworkErrorResult(standardShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "adContainer should not have child!"));
        }
    }

    @Override
    public void destroyAd(AdNetworkResponse adNetworkResponse, ViewGroup adContainer) {
        super.destroyAd(adNetworkResponse, adContainer);
        // The banner is destroyed after the base cleanup; interstitial-only responses and other
        // networks' responses are left alone.
        if (adNetworkResponse instanceof AdColonyAdResponse && ((AdColonyAdResponse) adNetworkResponse).getBannerView() != null) {
            ((AdColonyAdResponse) adNetworkResponse).getBannerView().destroy();
        }
    }
}
