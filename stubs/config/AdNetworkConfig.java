// Stand-in for the Tapsell Plus ad SDK's settings of its ad networks (ad SDK internals).
package config;

public class AdNetworkConfig {
    private static final AdNetworkConfig INSTANCE = new AdNetworkConfig();

    public boolean gdprConsentGiven;
    public final AdNetworkKeys adNetworkKeys = new AdNetworkKeys();

    public static AdNetworkConfig getInstance() {
        return INSTANCE;
    }

    public static class AdNetworkKeys {
        public String adColonyId;
    }
}
