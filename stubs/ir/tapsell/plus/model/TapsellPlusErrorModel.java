// Stand-in for the Tapsell Plus ad SDK's model of a failed ad show.
package ir.tapsell.plus.model;

/**
 * Empty in this stub, unlike the SDK's class, which gives an error message.
 */
public class TapsellPlusErrorModel {
}
