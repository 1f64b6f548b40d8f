// Stand-in for the AdColony ad SDK's reward of a watched rewarded ad.
package com.adcolony.sdk;

public class AdColonyReward {
}
