/*
 * A drawable sticker that also holds a circle centre, a radius and a position number, and passes
 * each touch event to an optional delegate listener. drawCircle paints the circle first and then
 * the drawable through the inherited draw, so the icon ends up on top of the circle.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

public class CircleIconSticker extends DrawableSticker implements StickerTouchListener {
    /**
     * Fixed at 30, since no setter changes it; drawCircle uses it as the circle radius.
     */
    private float radius = 30f;
    /**
     * Set only by the constructor and read back through getPosition.
     */
    private int position = 0;
    private StickerTouchListener touchListener;
    /**
     * Both centre coordinates stay 0 until setCenterX and setCenterY are called. They place only
     * the circle; the drawable is placed by draw through getMatrix.
     */
    private float centerX;
    private float centerY;


    public CircleIconSticker(Drawable drawable, int position) {
        super(drawable);
        this.position = position;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    @Override
    public void onActionDown(StickerView view, MotionEvent event) {
        // With no listener set, every touch event is dropped silently; the same null check guards
        // up and move.
        if (touchListener != null)
            touchListener.onActionDown(view, event);
    }

    @Override
    public void onActionUp(StickerView view, MotionEvent event, Matrix matrix) {
        if (touchListener != null)
            touchListener.onActionUp(view, event, matrix);
    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
        if (touchListener != null)
            touchListener.onActionMove(view, event);

    }

    public void drawCircle(Canvas canvas, Paint paint) {
        canvas.drawCircle(centerX, centerY, radius, paint);
        super.draw(canvas);
    }

    public float getRadius() {
        return radius;
    }

    public int getPosition() {
        return position;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setTouchListener(StickerTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
