/*
 * A sticker that renders a Drawable at the drawable's intrinsic size. The bounds rectangle is
 * fixed at construction from the intrinsic width and height. draw applies the sticker matrix to
 * the canvas before drawing into those bounds, and alpha reads and writes go straight to the
 * drawable.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A {@link Drawable} wrapper sticker
 */
public class DrawableSticker extends Sticker {

    private Drawable drawable;
    private Rect bounds;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        // getWidth and getHeight read the drawable, so it must be assigned first; bounds are never
        // recomputed afterwards.
        bounds = new Rect(0, 0, getWidth(),
                getHeight());
    }


    @Override
    public int getAlpha() {
        return drawable.getAlpha();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public void release() {
        super.release();
        if (drawable != null) {
            drawable = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore stop the concatenated matrix from affecting later drawing on the same
        // canvas.
        canvas.save();
        canvas.concat(getMatrix());
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public DrawableSticker setAlpha(int alpha) {
        drawable.setAlpha(alpha);
        return this;
    }
}
