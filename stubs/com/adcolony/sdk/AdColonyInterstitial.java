// Stand-in for the AdColony ad SDK's full-screen ad: a blank one that never expires and shows nothing.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    public boolean isExpired() {
        return false;
    }

    public boolean show() {
        return true;
    }
}
