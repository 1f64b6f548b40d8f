/*
 * Stateless touch handler. The event and matrix given to onActionUp are not read, so the removal
 * happens on every release, wherever the finger lifts.
 */
package sticker;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

/**
 * Acts only on finger-up, calling StickerView.removeCurrentSticker; down and move are ignored.
 */
public class ResetStickerHandler implements StickerTouchListener {
    @Override
    public void onActionUp(StickerView view, MotionEvent event, Matrix matrix) {
        view.removeCurrentSticker();
    }

    @Override
    public void onActionDown(StickerView view, MotionEvent event) {

    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {

    }
}
