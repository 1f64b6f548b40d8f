// Stand-in for the Tapsell Plus ad SDK's list of ad networks.
package ir.tapsell.plus.model;

public enum AdNetworks {
    TAPSELL
}
