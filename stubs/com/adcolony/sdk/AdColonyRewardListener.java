// Stand-in for the AdColony ad SDK's reward listener.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward adColonyReward);
}
