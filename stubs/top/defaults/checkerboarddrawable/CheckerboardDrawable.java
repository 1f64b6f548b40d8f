/*
 * Stands in for top.defaults.checkerboarddrawable.CheckerboardDrawable (not served by a registry):
 * the grey and white checkerboard that shows transparency behind the editor's canvas.
 */
package top.defaults.checkerboarddrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CheckerboardDrawable extends Drawable {
    private static final int SQUARE = 20;
    private final Paint paint = new Paint();

    public static CheckerboardDrawable create() {
        return new CheckerboardDrawable();
    }

    private CheckerboardDrawable() {
        Bitmap tile = Bitmap.createBitmap(2 * SQUARE, 2 * SQUARE, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(tile);
        Paint grey = new Paint();
        grey.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, SQUARE, SQUARE, grey);
        canvas.drawRect(SQUARE, SQUARE, 2 * SQUARE, 2 * SQUARE, grey);
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
