/*
 * Lets the zoom icon drive the view. Moves are delegated to zoomAndRotateCurrentSticker, so the
 * view keeps all the geometry, and this class only reports the end of the gesture.
 */
package sticker;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

/**
 * Zoom icon: moving the finger zooms and rotates the current sticker about its centre; on
 * finger-up the change goes to the view's listener with the matrix from touch-down.
 */
public class ZoomStickerHandler implements StickerTouchListener {
    @Override
    public void onActionDown(StickerView view, MotionEvent event) {

    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
        view.zoomAndRotateCurrentSticker(event);
    }

    @Override
    public void onActionUp(StickerView view, MotionEvent event, Matrix matrix) {
        // With no listener set, or no sticker selected when the finger lifts, nothing is reported.
        if (view.getOnStickerOperationListener() != null && view.getCurrentSticker() != null) {
            view.getOnStickerOperationListener().onStickerZoomFinished(view.getCurrentSticker(), matrix);
        }
    }
}
