/*
 * Touch handler base that ignores down and move events and, on finger-up, flips the view's current
 * sticker. The flip direction comes from getFlipDirection, which is called again on every release.
 */
package sticker;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

public abstract class BaseStickerHandler implements StickerTouchListener {
    @Override
    public void onActionUp(StickerView view, MotionEvent event, Matrix matrix) {
        view.flipCurrentSticker(getFlipDirection());
    }

    /**
     * The value passed to StickerView.flipCurrentSticker on release.
     */
    protected abstract int getFlipDirection();

    @Override
    public void onActionDown(StickerView view, MotionEvent event) {

    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {

    }
}
