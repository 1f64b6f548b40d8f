// Stand-in for the Tapsell Plus ad SDK's banner sizes.
package ir.tapsell.plus;

public enum TapsellPlusBannerType {
    /**
     * The SDK's banner type enum has further sizes; only this one is here.
     */
    BANNER_320x50
}
