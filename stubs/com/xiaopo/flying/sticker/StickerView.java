/*
 * Stands in for com.xiaopo.flying.sticker.StickerView, the third-party sticker canvas that the
 * editor's layout names (no registry serves it). Written from its callers in this project: it
 * draws the stickers in order, selects, drags, zooms and rotates them, flips and layers them, and
 * shows corner icons (delete, flip, zoom) on the current sticker.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ir.dorrevo.stickersaz.R;
import sticker.CircleIconSticker;
import sticker.FixedTypeStickerHandler;
import sticker.ResetStickerHandler;
import sticker.Sticker;
import sticker.StickerTouchListener;
import sticker.ZoomStickerHandler;

public class StickerView extends FrameLayout {
    public static final int FLIP_HORIZONTALLY = 1, FLIP_VERTICALLY = 2;
    private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_PINCH = 2, MODE_ICON = 3;

    private final List<Sticker> stickers = new ArrayList<>();
    private final List<CircleIconSticker> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The current sticker's matrix at touch-down, handed to the listener for history. */
    private final Matrix downMatrix = new Matrix();
    /** The matrix a zoom or rotation starts from. */
    private final Matrix gestureMatrix = new Matrix();
    private final PointF midPoint = new PointF();
    private final float[] corners = new float[8];
    private final int touchSlop;
    private Sticker currentSticker;
    private CircleIconSticker currentIcon;
    private boolean iconsShown;
    private OnStickerOperationListener listener;
    private int mode = MODE_NONE;
    private boolean moved;
    private float downX, downY, oldDistance, oldRotation;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.rgb(33, 150, 243));
        borderPaint.setStrokeWidth(3);
        // positions: 0 left top, 1 right top, 3 right bottom
        icons.add(createIcon(R.drawable.sticker_icon_delete, 0, new ResetStickerHandler()));
        icons.add(createIcon(R.drawable.sticker_icon_flip, 1, new FixedTypeStickerHandler()));
        icons.add(createIcon(R.drawable.sticker_icon_zoom, 3, new ZoomStickerHandler()));
    }

    private CircleIconSticker createIcon(int drawableId, int position, StickerTouchListener handler) {
        CircleIconSticker icon = new CircleIconSticker(getContext().getDrawable(drawableId), position);
        icon.setTouchListener(handler);
        return icon;
    }

    public interface OnStickerOperationListener {
        /** A sticker was tapped without moving it. */
        void onStickerClicked(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        /** A touch landed on a sticker, which is now the current one. */
        void onStickerTouchedDown(Sticker sticker);

        /** A touch landed on empty space; no sticker is current. */
        void onStickerDeselected();

        void onStickerDragFinished(Sticker sticker, Matrix downMatrix);

        /** The zoom icon was let go. */
        void onStickerZoomFinished(Sticker sticker, Matrix downMatrix);

        /** A touch made another sticker the current one. */
        void onCurrentStickerChanged(Sticker sticker);

        /** A two-finger zoom or rotation ended. */
        void onStickerPinchFinished(Sticker sticker, Matrix downMatrix);

        void onStickerDeleted(Sticker sticker);

        void onStickerAdded(Sticker sticker);
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public OnStickerOperationListener getOnStickerOperationListener() {
        return listener;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public void setCurrentSticker(Sticker sticker) {
        currentSticker = sticker;
        invalidate();
    }

    public int getStickerCount() {
        return stickers.size();
    }

    /**
     * Adds the sticker on top, centred at half the view's size, and makes it current. Before the
     * first layout this waits for it.
     */
    public void addSticker(Sticker sticker) {
        if (isLaidOut()) {
            placeAndAdd(sticker);
        } else {
            post(() -> placeAndAdd(sticker));
        }
    }

    private void placeAndAdd(Sticker sticker) {
        float scale = Math.min(getWidth() / (float) sticker.getWidth(),
                getHeight() / (float) sticker.getHeight()) / 2;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2,
                (getHeight() - sticker.getHeight() * scale) / 2);
        sticker.setMatrix(matrix);
        stickers.add(sticker);
        currentSticker = sticker;
        if (listener != null) listener.onStickerAdded(sticker);
        invalidate();
    }

    public boolean remove(Sticker sticker) {
        if (!stickers.remove(sticker)) return false;
        if (sticker == currentSticker) currentSticker = null;
        if (listener != null) listener.onStickerDeleted(sticker);
        invalidate();
        return true;
    }

    public boolean removeCurrentSticker() {
        return remove(currentSticker);
    }

    public void removeAllStickers() {
        stickers.clear();
        currentSticker = null;
        invalidate();
    }

    /**
     * Puts the sticker in the place of the current one, keeping the current one's matrix when
     * needStayState is set. A sticker already on the view is only redrawn.
     */
    public void replace(Sticker sticker, boolean needStayState) {
        int index = stickers.indexOf(currentSticker);
        if (index >= 0 && !stickers.contains(sticker)) {
            if (needStayState) sticker.setMatrix(currentSticker.getMatrix());
            stickers.set(index, sticker);
            currentSticker = sticker;
        }
        invalidate();
    }

    public void flipCurrentSticker(int direction) {
        if (currentSticker != null) flip(currentSticker, direction);
    }

    /**
     * Mirrors the sticker about its own centre: FLIP_HORIZONTALLY or FLIP_VERTICALLY.
     */
    public void flip(Sticker sticker, int direction) {
        float centerX = sticker.getWidth() / 2f, centerY = sticker.getHeight() / 2f;
        if (direction == FLIP_HORIZONTALLY) {
            sticker.getMatrix().preScale(-1, 1, centerX, centerY);
        } else if (direction == FLIP_VERTICALLY) {
            sticker.getMatrix().preScale(1, -1, centerX, centerY);
        }
        if (listener != null) listener.onStickerFlipped(sticker);
        invalidate();
    }

    /**
     * Layer of the sticker, 0 being the bottom one; -1 if it is not on the view.
     */
    public int getStickerIndex(Sticker sticker) {
        return stickers.indexOf(sticker);
    }

    public void setStickerIndex(Sticker sticker, int index) {
        if (stickers.remove(sticker)) {
            stickers.add(index, sticker);
            invalidate();
        }
    }

    /** Moves the current sticker one layer down; false if it is already at the bottom. */
    public boolean sendBackward() {
        int index = stickers.indexOf(currentSticker);
        if (index <= 0) return false;
        Collections.swap(stickers, index, index - 1);
        invalidate();
        return true;
    }

    /** Moves the current sticker one layer up; false if it is already on top. */
    public boolean bringForward() {
        int index = stickers.indexOf(currentSticker);
        if (index < 0 || index == stickers.size() - 1) return false;
        Collections.swap(stickers, index, index + 1);
        invalidate();
        return true;
    }

    /**
     * Puts the corner icons on the current sticker's corners, turned with it. A locked sticker
     * shows and answers no icons.
     */
    public void updateIcons() {
        iconsShown = currentSticker != null && currentSticker.isUnlocked();
        if (!iconsShown) return;
        mapCorners(currentSticker);
        Matrix matrix = currentSticker.getMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        float rotation = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        for (CircleIconSticker icon : icons) {
            float x = corners[icon.getPosition() * 2], y = corners[icon.getPosition() * 2 + 1];
            icon.setCenterX(x);
            icon.setCenterY(y);
            icon.getMatrix().setRotate(rotation, icon.getWidth() / 2f, icon.getHeight() / 2f);
            icon.getMatrix().postTranslate(x - icon.getWidth() / 2f, y - icon.getHeight() / 2f);
        }
    }

    /** Fills corners with the sticker's left top, right top, left bottom and right bottom. */
    private void mapCorners(Sticker sticker) {
        float w = sticker.getWidth(), h = sticker.getHeight();
        float[] src = {0, 0, w, 0, 0, h, w, h};
        sticker.getMatrix().mapPoints(corners, src);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        // The border and icons are always drawn here for the current sticker, while the library
        // draws them only when its showBorder or showIcons attribute is set and the view is not
        // locked.
        if (currentSticker == null) return;
        mapCorners(currentSticker);
        float[] c = corners;
        canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
        canvas.drawLine(c[0], c[1], c[4], c[5], borderPaint);
        canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
        canvas.drawLine(c[4], c[5], c[6], c[7], borderPaint);
        updateIcons();
        if (iconsShown) {
            for (CircleIconSticker icon : icons) {
                icon.drawCircle(canvas, borderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (currentSticker != null && currentSticker.isUnlocked() && mode != MODE_ICON) {
                    mode = MODE_PINCH;
                    gestureMatrix.set(currentSticker.getMatrix());
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == MODE_PINCH && listener != null) {
                    listener.onStickerPinchFinished(currentSticker, new Matrix(downMatrix));
                }
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        moved = false;
        mode = MODE_NONE;
        updateIcons();
        currentIcon = findIcon(downX, downY);
        if (currentIcon != null) {
            mode = MODE_ICON;
            downMatrix.set(currentSticker.getMatrix());
            gestureMatrix.set(downMatrix);
            mapCorners(currentSticker);
            midPoint.set((corners[0] + corners[6]) / 2, (corners[1] + corners[7]) / 2);
            oldDistance = distance(midPoint.x, midPoint.y, downX, downY);
            oldRotation = angle(midPoint.x, midPoint.y, downX, downY);
            currentIcon.onActionDown(this, event);
            return;
        }
        Sticker previous = currentSticker;
        currentSticker = findSticker(downX, downY);
        if (currentSticker == null) {
            if (listener != null) listener.onStickerDeselected();
        } else {
            mode = MODE_DRAG;
            downMatrix.set(currentSticker.getMatrix());
            if (listener != null) {
                listener.onStickerTouchedDown(currentSticker);
                if (currentSticker != previous) listener.onCurrentStickerChanged(currentSticker);
            }
        }
        invalidate();
    }

    private void onTouchMove(MotionEvent event) {
        if (mode == MODE_ICON) {
            currentIcon.onActionMove(this, event);
        } else if (mode == MODE_DRAG && currentSticker.isUnlocked()) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (moved || Math.hypot(dx, dy) > touchSlop) {
                moved = true;
                Matrix matrix = new Matrix(downMatrix);
                matrix.postTranslate(dx, dy);
                currentSticker.setMatrix(matrix);
            }
        } else if (mode == MODE_PINCH && event.getPointerCount() > 1) {
            float scale = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) / oldDistance;
            float rotation = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) - oldRotation;
            transformCurrentSticker(scale, rotation);
        }
    }

    private void onTouchUp(MotionEvent event) {
        if (mode == MODE_ICON) {
            currentIcon.onActionUp(this, event, new Matrix(downMatrix));
        } else if (mode == MODE_DRAG && listener != null) {
            if (moved) {
                listener.onStickerDragFinished(currentSticker, new Matrix(downMatrix));
            } else {
                listener.onStickerClicked(currentSticker);
            }
        }
        mode = MODE_NONE;
        currentIcon = null;
        invalidate();
    }

    /**
     * The zoom icon's move: scales and turns the current sticker about its centre so that the
     * icon's corner follows the finger.
     */
    public void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (currentSticker == null || !currentSticker.isUnlocked()) return;
        float scale = distance(midPoint.x, midPoint.y, event.getX(), event.getY()) / oldDistance;
        float rotation = angle(midPoint.x, midPoint.y, event.getX(), event.getY()) - oldRotation;
        transformCurrentSticker(scale, rotation);
    }

    private void transformCurrentSticker(float scale, float rotation) {
        Matrix matrix = new Matrix(gestureMatrix);
        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
        matrix.postRotate(rotation, midPoint.x, midPoint.y);
        currentSticker.setMatrix(matrix);
    }

    private CircleIconSticker findIcon(float x, float y) {
        if (!iconsShown) return null;
        for (CircleIconSticker icon : icons) {
            if (distance(icon.getCenterX(), icon.getCenterY(), x, y) <= icon.getRadius()) return icon;
        }
        return null;
    }

    /** The topmost sticker under the point, or null. */
    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            Matrix inverse = new Matrix();
            if (!sticker.getMatrix().invert(inverse)) continue;
            float[] point = {x, y};
            inverse.mapPoints(point);
            if (point[0] >= 0 && point[0] <= sticker.getWidth()
                    && point[1] >= 0 && point[1] <= sticker.getHeight()) {
                return sticker;
            }
        }
        return null;
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }
}
