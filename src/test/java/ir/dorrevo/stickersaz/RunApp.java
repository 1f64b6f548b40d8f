/*
 * Runs the app so its first screen can be inspected; nothing is asserted. The qualifiers fix the
 * screen at 360×640 dp at xhdpi, twice the base density, so about 720×1280 pixels. The
 * askPermission system property leaves the storage permission ungranted so the first-start flow
 * shows. Real sleeps and looper time advance together so both background threads and delayed
 * main-thread posts finish before the screen is captured.
 */
package ir.dorrevo.stickersaz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start command (not a test; surefire runs it only when named: mvn -B -q test -Dtest=RunApp).
 * Starts the stand-in server, points the server-address setting at it, builds MainActivity through
 * create/start/resume as Android does, lets the start-up work run for a few seconds, then prints the
 * texts on screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        TestBackend.use(RuntimeEnvironment.getApplication());
        // a returning user: the storage permission was granted at an earlier start
        if (!Boolean.getBoolean("askPermission"))
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // 30 rounds of 100 ms give about 3 s of wall-clock time for background threads and 3 s
            // of looper time for delayed posts. Either one alone would leave one kind of work
            // pending.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Activity activity = controller.get();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            printTexts(screen);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also returns dialogs that were shown and later dismissed, so
                // those are skipped.
                if (!dialog.isShowing()) continue;
                View window = dialog.getWindow().getDecorView();
                printTexts(window);
                canvas.drawColor(0x99000000); // the dim behind a dialog
                canvas.save();
                // Centres the dialog: the offset is half the size difference, e.g. 720 − 600 = 120
                // → 60 px. save and restore keep the shift from carrying over to the next dialog.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            // The path is relative, so it resolves against the working directory.
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Depth-first walk in child order. isShown is false when the view or any ancestor is not
     * visible, so a hidden subtree is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
