/*
 * Robolectric tests that open AutoBgRemoveActivity as the editor does and call its WebView's
 * download listener directly. They cover three paths: a plain URL served by TestBackend, a blob
 * URL whose bytes come back through the page's "Android" JavaScript object, and a URL nothing
 * answers. Success always means the activity is finishing and an 8×8 blue PNG has been written to
 * tempPng, the same file the activity was told to open. The two network tests poll the main looper
 * because their result arrives later, while the blob test expects everything to be done when the
 * bridge call returns.
 */
package ir.dorrevo.stickersaz.bgremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import ir.dorrevo.stickersaz.R;
import ir.dorrevo.stickersaz.StorageHelper;
import ir.dorrevo.stickersaz.TestBackend;
import jsbridge.BlobJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * NATIVE graphics mode makes Bitmap really encode and decode pixels, so the blue pixel read back
 * from the saved file proves real image data went through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoBgRemoveActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The one file the activity is given as its source and the file each success test reads back;
     * it is built from StorageHelper's ".temp" subdirectory path with "temp.png" appended.
     */
    private final String tempPng = new StorageHelper(context).getSubdirectoryPath(".temp") + "temp.png";

    /**
     * Encodes a solid blue 8×8 picture as PNG, which is lossless, so a decoded pixel must equal
     * Color.BLUE exactly.
     */
    private static byte[] bluePng() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opened as the editor opens it (StickerManagerActivity.startAutoBgRemove, mode 0). */
    private AutoBgRemoveActivity open() {
        Intent intent = new Intent(context, AutoBgRemoveActivity.class)
                .putExtra("selectedImage", Uri.fromFile(new File(tempPng)).toString())
                .putExtra("which", 0);
        // setup() runs create, start and resume, so webView exists and its download listener is
        // set before a test calls it.
        return Robolectric.buildActivity(AutoBgRemoveActivity.class, intent).setup().get();
    }

    /**
     * decodeFile gives null when nothing was written, so a missing file fails here on getWidth. A
     * width of 8 shows the picture was saved at its downloaded size.
     */
    private void assertSavedBlue(AutoBgRemoveActivity activity) {
        assertTrue(activity.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(tempPng);
        assertEquals(8, saved.getWidth());
        assertEquals(Color.BLUE, saved.getPixel(4, 4));
    }

    @Test
    public void downloadedResultLandsInTempPng() throws Exception {
        // The test expects the backend at this address to serve files written into
        // TestBackend.data, so "/result.png" resolves to the file written on the next line.
        String address = TestBackend.use(context);
        Files.write(new File(TestBackend.data, "result.png").toPath(), bluePng());
        AutoBgRemoveActivity activity = open();
        // Calls the listener as the WebView would on a download, with empty user agent and content
        // disposition, a PNG mime type and length 0.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart(address + "/result.png", "", "", "image/png", 0);
        // Polls for up to 100 × 50 ms, about 5 s, idling the main looper each round so work posted
        // back to it runs; the loop stops as soon as the activity is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSavedBlue(activity);
    }

    @Test
    public void blobDownloadIsReadByThePageAndSaved() {
        AutoBgRemoveActivity activity = open();
        // Java cannot open a blob: URL itself, so the test expects the activity to load the script
        // BlobJsInterface builds for this URL into the page instead.
        String blob = "blob:https://page.example/1234";
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(blob, "", "", "image/png", 0);
        assertEquals(BlobJsInterface.getBase64StringFromBlobUrl(blob), shadowOf(activity.webView).getLastLoadedUrl());
        // What the page's script hands to the "Android" object once it has read the blob.
        BlobJsInterface bridge = (BlobJsInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Stands in for the page script's answer, a data: URL carrying the PNG as unwrapped
        // Base64. No looper idling follows, so the save and finish must complete inside this call.
        bridge.getBase64FromBlobData("data:image/png;base64," + Base64.encodeToString(bluePng(), Base64.NO_WRAP));
        assertSavedBlue(activity);
    }

    @Test
    public void failedDownloadClosesTheLoadingDialogWithAMessage() throws Exception {
        AutoBgRemoveActivity activity = open();
        // nothing listens on port 1
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://127.0.0.1:1/result.png", "", "", "image/png", 0);
        // Taken right after the download starts, so the activity must show its loading dialog
        // synchronously inside onDownloadStart.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && loading.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(loading.isShowing());
        // A newer dialog must now be showing, with the error string in android.R.id.message, the
        // message view of a standard alert dialog.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.auto_bg_remove_error_occured),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
