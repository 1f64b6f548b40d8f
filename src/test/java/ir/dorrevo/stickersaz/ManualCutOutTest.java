/*
 * Checks that the CutOut library's editor, started as the sticker editor starts it, turns an
 * erased stroke into transparent pixels. A 100 by 100 opaque red JPEG is the source; a horizontal
 * drag across the middle of the canvas erases a band, and saving returns a picture whose centre is
 * transparent while a point near the top stays opaque.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.gabrielbb.cutout.CutOut;
import com.github.gabrielbb.cutout.CutOutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualCutOutTest {

    @Test
    public void erasedStrokeOfAnOpaquePictureComesBackTransparent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File path = new File(context.getCacheDir(), "temp.jpg");
        // JPEG keeps no alpha, so every pixel of the source starts fully opaque.
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Started as the editor starts it (StickerManagerActivity.startCutoutRemoval).
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        CutOut.activity().noCrop().src(Uri.fromFile(path)).start(editor);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The result comes back under this request code, which the editor's onActivityResult has
        // to match.
        assertEquals(368, started.requestCode);

        CutOutActivity cutOut = Robolectric.buildActivity(CutOutActivity.class, started.intent).setup().get();
        // The first child of the content view is the drawing canvas that takes the touches.
        View canvas = ((ViewGroup) cutOut.findViewById(android.R.id.content)).getChildAt(0);
        // A stroke from the left edge to the right edge at half the canvas height; the assertions
        // expect it to cover pixel (50, 50) but not (50, 5).
        float y = canvas.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp; only their positions matter for the stroke.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, canvas.getWidth(), y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, canvas.getWidth(), y, 0));
        // The menu item with android.R.id.button1 saves the picture and sets the result.
        shadowOf(cutOut).clickMenuItem(android.R.id.button1);

        // Read back as StickerManagerActivity.onActivityResult reads CUTOUT_REQUEST_CODE.
        assertEquals(Activity.RESULT_OK, shadowOf(cutOut).getResultCode());
        // CutOut.getUri reads the saved picture's Uri from the result intent, which here is a file
        // path.
        Bitmap result = BitmapFactory.decodeFile(CutOut.getUri(shadowOf(cutOut).getResultIntent()).getPath());
        assertEquals(0, Color.alpha(result.getPixel(50, 50)));
        assertEquals(255, Color.alpha(result.getPixel(50, 5)));
    }
}
