// Stand-in for the Tapsell Plus ad SDK's internal names of its ad networks.
package ir.tapsell.plus.model;

public enum AdNetworkEnum {
    AD_COLONY
}
