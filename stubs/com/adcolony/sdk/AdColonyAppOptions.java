// Stand-in for the AdColony ad SDK's app options (privacy settings are taken and not used).
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        return this;
    }
}
