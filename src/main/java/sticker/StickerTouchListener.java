/*
 * Contract for a corner icon's touch handling: the sticker view calls it for the down, move and up
 * events of one gesture and passes itself, so the handler can act on the view's current sticker.
 */
package sticker;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

/**
 * Touch events the sticker view hands to a corner icon. onActionUp gets the sticker's matrix as
 * it was at touch-down.
 */
public interface StickerTouchListener {
    void onActionDown(StickerView view, MotionEvent event);

    void onActionMove(StickerView view, MotionEvent event);

    void onActionUp(StickerView view, MotionEvent event, Matrix matrix);
}
