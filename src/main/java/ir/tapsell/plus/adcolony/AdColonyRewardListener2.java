/*
 * Reports a reward granted by AdColony back to the rewarded video network as a success for the
 * zone of the show that registered this listener.
 */
package ir.tapsell.plus.adcolony;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;

import ir.tapsell.plus.model.show.AdNetworkShowParams;

import core.AdNetworkSuccessResult;

public final class AdColonyRewardListener2 implements AdColonyRewardListener {
    private final AdColonyRewardedVideoNetwork network;
    private final AdNetworkShowParams showParams;

    public AdColonyRewardListener2(AdColonyRewardedVideoNetwork adColonyRewardedVideoNetwork, AdNetworkShowParams showParams) {
        network = adColonyRewardedVideoNetwork;
        this.showParams = showParams;
    }

    @Override
    public void onReward(AdColonyReward adColonyReward) {
        // The AdColonyReward details are ignored; only the zone id is passed on.
        network.sendRewarded(new AdNetworkSuccessResult(showParams.getAdNetworkZoneId()));
    }
}
