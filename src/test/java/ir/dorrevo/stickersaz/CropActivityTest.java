/*
 * Tests the crop screen end to end and the animation drivers used for its frame. crop writes a
 * two-colour picture to the temp image path and opens CropActivity on it. It then presses the
 * given frame or rotate buttons, confirms through the menu, and decodes what the activity wrote
 * back to that same path. The second test drives ValueAnimatorDriver and ScheduledAnimationDriver
 * directly with a counting listener.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.animation.LinearInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import ui.animation.AnimationDriver;
import ui.animation.AnimationListener;
import ui.animation.ScheduledAnimationDriver;
import ui.animation.ValueAnimatorDriver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    /**
     * Puts a 200x100 picture (left half red, right half blue) where the editor writes the sticker,
     * opens the crop screen as the editor does, taps the given buttons and the menu item, and reads
     * the result back from the temp image as the editor does.
     */
    private static Bitmap crop(int... buttons) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The crop result is read back from this same path, so the source picture gets overwritten
        // by the output.
        String path = new StorageHelper(context).getTempImagePath();
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Paints the left 100x100 half red over the blue fill.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) picture.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, CropActivity.class)
                .putExtra("uri", Uri.fromFile(new File(path)).toString());
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        for (int id : buttons) activity.findViewById(id).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_crop);
        // Cropping must finish the activity with RESULT_OK before the file is decoded.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void cropsWithEachFrameAndRotation() throws IOException {
        // With no button pressed, the free frame keeps the whole 200x100 picture.
        Bitmap free = crop();
        assertEquals(200, free.getWidth());
        assertEquals(100, free.getHeight());

        // Square keeps a 100x100 region with red near its top left and blue near its bottom right,
        // so it spans both halves.
        Bitmap square = crop(R.id.square_iv);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.RED, square.getPixel(1, 1));
        assertEquals(Color.BLUE, square.getPixel(98, 98));

        // Circle gives a transparent corner and an opaque centre.
        Bitmap circle = crop(R.id.circle_iv);
        assertEquals(100, circle.getWidth());
        assertEquals(0, Color.alpha(circle.getPixel(1, 1)));
        assertEquals(255, Color.alpha(circle.getPixel(50, 50)));

        // Rotating right makes the picture 100x200, and square_free_iv frees the frame so all of
        // it is kept. Red ends up on top, at (50,10).
        Bitmap right = crop(R.id.right_rotate_iv, R.id.square_free_iv);
        assertEquals(100, right.getWidth());
        assertEquals(200, right.getHeight());
        assertEquals(Color.RED, right.getPixel(50, 10));

        // Rotating left puts blue at the top instead.
        Bitmap left = crop(R.id.left_rotate_iv);
        assertEquals(Color.BLUE, left.getPixel(50, 10));
    }

    /** The frame's animation drivers: a cancelled run ends once, cancel before start, a restart. */
    @Test
    public void animationDriversEndOnceAndStopTheRunTheyReplace() throws InterruptedException {
        // One listener counts across both drivers, so each end assertion is a running total.
        AtomicInteger ends = new AtomicInteger(), updates = new AtomicInteger();
        AnimationListener counter = new AnimationListener() {
            public void onStart() {}
            public void onUpdate(float progress) { updates.incrementAndGet(); }
            public void onEnd() { ends.incrementAndGet(); }
        };
        AnimationDriver animator = new ValueAnimatorDriver(new LinearInterpolator());
        animator.setListener(counter);
        animator.start(1000);
        // Cancelling a running ValueAnimatorDriver must fire onEnd exactly once.
        animator.cancel();
        assertEquals(1, ends.get());

        AnimationDriver scheduled = new ScheduledAnimationDriver(new LinearInterpolator());
        scheduled.setListener(counter);
        // Cancelling before any start still fires onEnd once, taking the total to 2.
        scheduled.cancel();
        assertEquals(2, ends.get());
        // The second start replaces the first run. After cancel, no update may arrive between the
        // reads at 100 ms and 300 ms, so neither run keeps ticking.
        scheduled.start(60000);
        scheduled.start(60000);
        scheduled.cancel();
        Thread.sleep(100);
        int stopped = updates.get();
        Thread.sleep(200);
        assertEquals(stopped, updates.get());
    }
}
