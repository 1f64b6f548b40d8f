// Stands in for com.github.gabrielbb.cutout's entry point (no registry serves it): builds the intent
// of the manual cut-out screen (CutOutActivity) and reads the Uri of the PNG it returns.
package com.github.gabrielbb.cutout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CutOut {
    public static final int CUTOUT_ACTIVITY_REQUEST_CODE = 368;
    static final String SOURCE_EXTRA = "cutout.source";
    static final String RESULT_EXTRA = "cutout.result";

    private CutOut() {}

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The file:// Uri of the PNG a finished cut-out returned. */
    public static Uri getUri(Intent data) {
        return data.getParcelableExtra(RESULT_EXTRA);
    }

    public static final class ActivityBuilder {
        private Uri source;

        /** Keeps the picture's own size: this cut-out never trims it, so there is nothing to turn off. */
        public ActivityBuilder noCrop() {
            return this;
        }

        public ActivityBuilder src(Uri source) {
            this.source = source;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CutOutActivity.class).putExtra(SOURCE_EXTRA, source);
            activity.startActivityForResult(intent, CUTOUT_ACTIVITY_REQUEST_CODE);
        }
    }
}
