// Stand-in for the PushPole push SDK: a plain one that registers for no pushes.
package com.pushpole.sdk;

import android.content.Context;

public class PushPole {
    /**
     * Empty here, while PushPole's initialize registers the device for pushes.
     */
    public static void initialize(Context context, boolean showDialogWithoutPlayServices) {
    }
}
