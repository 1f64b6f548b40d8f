// Stands in for com.isseiaoki.simplecropview.CropImageView (no registry serves it): shows an image
// with a crop frame (free, square or circle) that the finger moves and resizes, rotates the image by
// 90 degrees, and loads, crops and saves (PNG) through requests that answer callbacks. Frame changes
// are animated through the project's ui.animation drivers.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ui.animation.AnimationDriver;
import ui.animation.AnimationListener;
import ui.animation.ValueAnimatorDriver;

public class CropImageView extends View {

    /**
     * Three modes only, unlike SimpleCropView, whose CropMode also has FIT_IMAGE, CUSTOM,
     * CIRCLE_SQUARE and fixed ratios such as RATIO_4_3.
     */
    public enum CropMode { FREE, SQUARE, CIRCLE }

    /**
     * Quarter turns only, unlike SimpleCropView, which also offers 180 and 270 degree turns in
     * both directions.
     */
    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    public interface Callback { void onError(Throwable e); }

    public interface LoadCallback extends Callback { void onSuccess(); }

    public interface CropCallback extends Callback { void onSuccess(Bitmap cropped); }

    public interface SaveCallback extends Callback { void onSuccess(Uri saved); }

    public interface LoadRequest { void execute(LoadCallback callback); }

    public interface CropRequest { void execute(CropCallback callback); }

    public interface SaveRequest { void execute(Uri destination, SaveCallback callback); }

    private static final long FRAME_ANIMATION_MS = 150;
    private static final int NONE = -1, MOVE = 4;

    private final AnimationDriver animator = new ValueAnimatorDriver(new DecelerateInterpolator());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchSlop = 24 * getResources().getDisplayMetrics().density;
    private Bitmap image;
    private int degrees;
    private CropMode cropMode = CropMode.FREE;
    // Frames are kept as fractions of the (rotated) image: frame is the real one, shown the drawn
    // one, which the animation carries from animationStart to frame.
    private final RectF frame = new RectF(0, 0, 1, 1);
    private final RectF shown = new RectF(frame);
    private final RectF animationStart = new RectF();
    private final RectF imageRect = new RectF();
    private int touched = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setListener(new AnimationListener() {
            @Override
            public void onStart() {}

            @Override
            public void onUpdate(float p) {
                shown.set(animationStart.left + (frame.left - animationStart.left) * p,
                        animationStart.top + (frame.top - animationStart.top) * p,
                        animationStart.right + (frame.right - animationStart.right) * p,
                        animationStart.bottom + (frame.bottom - animationStart.bottom) * p);
                invalidate();
            }

            @Override
            public void onEnd() {
                shown.set(frame);
                invalidate();
            }
        });
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        animateFrameTo(defaultFrame());
    }

    public void rotateImage(RotateDegrees rotation) {
        if (image == null) return;
        degrees = (degrees + rotation.degrees + 360) % 360;
        image = rotate(image, rotation.degrees);
        animateFrameTo(defaultFrame());
    }

    public LoadRequest load(Uri source) {
        // Runs on the caller's thread and calls back before execute returns, unlike
        // SimpleCropView, which decodes on a background executor and posts the callback to the UI
        // thread.
        return callback -> {
            try {
                image = decode(source);
                degrees = 0;
                frame.set(defaultFrame());
                shown.set(frame);
                invalidate();
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess();
        };
    }

    /** Cuts the frame out of the full image read from source, turned as shown. */
    public CropRequest crop(Uri source) {
        // Also synchronous here, whereas SimpleCropView crops on its background executor.
        return callback -> {
            Bitmap cropped;
            try {
                Bitmap full = rotate(decode(source), degrees);
                int w = full.getWidth(), h = full.getHeight();
                int left = Math.round(frame.left * w), top = Math.round(frame.top * h);
                cropped = Bitmap.createBitmap(full, left, top,
                        Math.max(1, Math.round(frame.right * w) - left),
                        Math.max(1, Math.round(frame.bottom * h) - top));
                if (cropMode == CropMode.CIRCLE) cropped = toCircle(cropped);
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(cropped);
        };
    }

    public SaveRequest save(Bitmap bitmap) {
        // Also synchronous here, whereas SimpleCropView writes the file on a background thread.
        return (destination, callback) -> {
            try (OutputStream out = getContext().getContentResolver().openOutputStream(destination)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written");
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(destination);
        };
    }

    private Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Not an image: " + uri);
            return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private static Bitmap toCircle(Bitmap square) {
        Bitmap out = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(0, 0, out.getWidth(), out.getHeight(), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, 0, 0, p);
        return out;
    }

    /** The whole image for FREE, else the largest centred square. */
    private RectF defaultFrame() {
        if (image == null || cropMode == CropMode.FREE) return new RectF(0, 0, 1, 1);
        float w = image.getWidth(), h = image.getHeight(), side = Math.min(w, h);
        return new RectF((w - side) / 2 / w, (h - side) / 2 / h, (w + side) / 2 / w, (h + side) / 2 / h);
    }

    private void animateFrameTo(RectF target) {
        animationStart.set(shown);
        frame.set(target);
        animator.start(FRAME_ANIMATION_MS);
    }

    private void layoutImage() {
        float pad = touchSlop / 2;
        float scale = Math.min((getWidth() - 2 * pad) / image.getWidth(), (getHeight() - 2 * pad) / image.getHeight());
        float w = image.getWidth() * scale, h = image.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    private RectF toView(RectF f) {
        return new RectF(imageRect.left + f.left * imageRect.width(), imageRect.top + f.top * imageRect.height(),
                imageRect.left + f.right * imageRect.width(), imageRect.top + f.bottom * imageRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        layoutImage();
        canvas.drawBitmap(image, null, imageRect, paint);
        RectF f = toView(shown);
        Path outline = new Path();
        if (cropMode == CropMode.CIRCLE) outline.addOval(f, Path.Direction.CW);
        else outline.addRect(f, Path.Direction.CW);
        canvas.save();
        canvas.clipOutPath(outline);
        canvas.drawColor(0x99000000);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(touchSlop / 8);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(outline, paint);
        paint.setStyle(Paint.Style.FILL);
        for (float[] c : corners(f)) canvas.drawCircle(c[0], c[1], touchSlop / 3, paint);
    }

    private static float[][] corners(RectF f) {
        return new float[][]{{f.left, f.top}, {f.right, f.top}, {f.right, f.bottom}, {f.left, f.bottom}};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) return false;
        layoutImage();
        float x = event.getX(), y = event.getY();
        RectF f = toView(frame);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = f.contains(x, y) ? MOVE : NONE;
                float[][] corners = corners(f);
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[i][0], y - corners[i][1]) < touchSlop) touched = i;
                }
                lastX = x;
                lastY = y;
                return touched != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touched == NONE) return false;
                dragFrame(f, x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                return true;
            default:
                touched = NONE;
                return true;
        }
    }

    /** Moves the frame, or the touched corner; square and circle frames stay square. */
    private void dragFrame(RectF f, float dx, float dy) {
        if (touched == MOVE) {
            f.offset(Math.max(imageRect.left - f.left, Math.min(imageRect.right - f.right, dx)),
                    Math.max(imageRect.top - f.top, Math.min(imageRect.bottom - f.bottom, dy)));
        } else {
            boolean square = cropMode != CropMode.FREE;
            int sx = touched == 0 || touched == 3 ? -1 : 1, sy = touched < 2 ? -1 : 1;
            float gx = sx * dx, gy = sy * dy;
            if (square) gx = gy = (gx + gy) / 2;
            RectF moved = new RectF(f);
            if (sx < 0) moved.left -= gx; else moved.right += gx;
            if (sy < 0) moved.top -= gy; else moved.bottom += gy;
            boolean inside = moved.left >= imageRect.left - 0.5f && moved.top >= imageRect.top - 0.5f
                    && moved.right <= imageRect.right + 0.5f && moved.bottom <= imageRect.bottom + 0.5f;
            if (!inside || moved.width() < 2 * touchSlop || moved.height() < 2 * touchSlop) return;
            f.set(moved);
        }
        frame.set((f.left - imageRect.left) / imageRect.width(), (f.top - imageRect.top) / imageRect.height(),
                (f.right - imageRect.left) / imageRect.width(), (f.bottom - imageRect.top) / imageRect.height());
        frame.intersect(0, 0, 1, 1);
        shown.set(frame);
        invalidate();
    }
}
