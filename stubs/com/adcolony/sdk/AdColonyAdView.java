// Stand-in for the AdColony ad SDK's banner view: a blank view.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    public AdColonyAdView(Context context) {
        super(context);
    }

    public boolean destroy() {
        return true;
    }
}
