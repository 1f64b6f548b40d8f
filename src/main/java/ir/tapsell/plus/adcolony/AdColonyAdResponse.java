/*
 * Carries the AdColony object that a request produced on to the show and destroy steps: an
 * interstitial for interstitial and rewarded ads, or a banner view, with the other left null.
 */
package ir.tapsell.plus.adcolony;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyInterstitial;

import core.AdNetworkResponse;

public class AdColonyAdResponse extends AdNetworkResponse {
    private AdColonyInterstitial interstitial;
    private AdColonyAdView banner;

    protected AdColonyAdView getBannerView() {
        return banner;
    }

    protected AdColonyInterstitial getInterstitial() {
        return interstitial;
    }

    protected AdColonyAdResponse() {
        super(null);
    }

    protected AdColonyAdResponse(AdColonyInterstitial interstitial, AdColonyAdView banner) {
        this();
        this.interstitial = interstitial;
        this.banner = banner;
    }
}
