package ir.tapsell.plus.adcolony;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;

import ir.tapsell.plus.model.show.AdNetworkShowParams;

public final class AdColonyRewardListener2 implements AdColonyRewardListener {
    public AdColonyRewardListener2(AdColonyRewardedVideoNetwork adColonyRewardedVideoNetwork, AdNetworkShowParams showParams) {
    }

    @Override
    public void onReward(AdColonyReward adColonyReward) {
    }
}
