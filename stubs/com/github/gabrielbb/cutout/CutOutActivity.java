// Stands in for com.github.gabrielbb.cutout's cut-out screen (no registry serves it): shows the
// picture, makes transparent what the finger erases, and on "OK" saves it as a PNG in the cache
// folder and returns its Uri (read with CutOut.getUri).
package com.github.gabrielbb.cutout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture from the source Uri in an EraseView, where each finger stroke clears the
 * pixels under it, and on OK saves the result as a PNG in the cache folder and returns its file
 * Uri. It offers only manual erasing with a fixed-width stroke, unlike the library's cut-out
 * screen, which also has an automatic mode, zoom and undo.
 */
public class CutOutActivity extends Activity {
    private EraseView eraseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CutOut.SOURCE_EXTRA);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            eraseView = new EraseView(this, BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish();
            return;
        }
        setContentView(eraseView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, android.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.button1) return super.onOptionsItemSelected(item);
        try {
            File file = File.createTempFile("cutout_tmp", ".png", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                eraseView.picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CutOut.RESULT_EXTRA, Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
        return true;
    }

    /** Shows the picture fitted to the view; a finger stroke clears the pixels under it. */
    static class EraseView extends View {
        final Bitmap picture;
        private final Canvas eraser;
        private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix(), toPicture = new Matrix();
        private final Path stroke = new Path();

        EraseView(Context context, Bitmap picture) {
            super(context);
            this.picture = picture;
            picture.setHasAlpha(true); // a decoded JPEG is opaque; erased strokes must stay transparent
            eraser = new Canvas(picture);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setStrokeCap(Paint.Cap.ROUND);
            eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toPicture);
            // A 30 dp wide finger stroke, in picture pixels.
            eraserPaint.setStrokeWidth(toPicture.mapRadius(30 * getResources().getDisplayMetrics().density));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFBDBDBD);
            canvas.drawBitmap(picture, toView, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = {event.getX(), event.getY()};
            toPicture.mapPoints(p);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) stroke.moveTo(p[0], p[1]);
            stroke.lineTo(p[0], p[1]);
            eraser.drawPath(stroke, eraserPaint);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) stroke.reset();
            invalidate();
            return true;
        }
    }
}
