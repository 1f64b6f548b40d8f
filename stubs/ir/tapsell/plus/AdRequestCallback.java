// Stand-in for the Tapsell Plus ad SDK's ad request callback.
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;

public abstract class AdRequestCallback {
    public void response(TapsellPlusAdModel tapsellPlusAdModel) {
    }

    public abstract void error(String message);
}
