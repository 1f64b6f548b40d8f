// Stand-in for the Tapsell Plus ad SDK's map from its banner sizes to AdColony's (ad SDK internals).
package adsize;

import com.adcolony.sdk.AdColonyAdSize;

import ir.tapsell.plus.TapsellPlusBannerType;

public class BannerSizeMapper {
    public static AdColonyAdSize getAdColonyAdSize(TapsellPlusBannerType type) {
        return type == TapsellPlusBannerType.BANNER_320x50 ? AdColonyAdSize.BANNER : null;
    }
}
