/*
 * Robolectric tests, with native graphics, of the magic-pack flow against TestBackend: the list
 * opened as CreateActivity opens it, the download of its one pack "couple" into
 * stuff/rawSticker/couple under the app directory, and the personalised pack saved from
 * MagicPackManagerActivity. Network and file work finish off the main thread, so every wait goes
 * through waitFor, which sleeps and idles the main looper until a condition holds. The saved pack
 * is caught by a local broadcast receiver registered on the same action CreateActivity's receiver
 * uses, then checked in the database and in the written images.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Magic packs from the stand-in's example pack "couple" (type with both names, stickers 01-03):
 * the list CreateActivity opens, its download, and the personalised pack saved from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagicPacksTest {
    /**
     * The colour the test picks in the colour dialog, then expects as the caption's text colour
     * and among the rendered PNG's pixels.
     */
    private static final int RED = 0xFFF44336;
    private Controller app;
    /**
     * Folder the "couple" download unpacks into; setUp sets it before every test.
     */
    private File raw;

    /**
     * Polls at most 500 times with 20 ms sleeps (about ten seconds), idling the main looper each
     * round so results posted back from workers are delivered; the final assertTrue fails the test
     * if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(Activity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list as CreateActivity's new-pack dialog opens it, once the server's list has arrived. */
    private MagicPackListActivity openList() throws InterruptedException {
        // packName and packPublisher become the saved pack's name and publisher; the save test
        // expects the name "Us".
        Intent intent = new Intent(app, MagicPackListActivity.class).putExtra("packName", "Us").putExtra("packPublisher", "Me");
        MagicPackListActivity list = Robolectric.buildActivity(MagicPackListActivity.class, intent).setup().get();
        // The adapter is set only once the server's list is in, so a non-null adapter marks
        // loading as done.
        waitFor(() -> list.adapter != null);
        return list;
    }

    /** Taps the pack's preview and waits for the download to end. */
    private ImageView download(MagicPackListActivity list) throws InterruptedException {
        // Tapping a pack that is not yet downloaded starts its download.
        row(list, 0).performClick();
        // Ends on either outcome: any toast (failure), or 03.png present with the latest dialog
        // closed. && binds tighter than ||, so a toast alone is enough.
        waitFor(() -> ShadowToast.getLatestToast() != null || new File(raw, "03.png").exists()
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // The row view itself is the ImageView whose alpha shows whether the pack is downloaded.
        return (ImageView) row(list, 0);
    }

    /**
     * Depth-first search for the first view whose background is a ColorDrawable of exactly this
     * ARGB colour; returns null when none matches.
     */
    private static View findColour(View view, int colour) {
        if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == colour) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findColour(((ViewGroup) view).getChildAt(i), colour);
                if (found != null) return found;
            }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        app = (Controller) RuntimeEnvironment.getApplication();
        TestBackend.use(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Recomputed for every test from the app directory.
        raw = new File(new StorageHelper(app).getAppDirectory(), "stuff/rawSticker/couple");
    }

    @Test
    public void listsTheServersMagicPacksGreyUntilDownloaded() throws Exception {
        MagicPackListActivity list = openList();
        // One pack is listed, its preview drawn at alpha 128 of 255 because nothing is downloaded
        // yet.
        assertEquals(1, list.adapter.getItemCount());
        assertEquals(128, ((ImageView) row(list, 0)).getImageAlpha());
    }

    @Test
    public void anErrorStatusToastsInsteadOfCrashing() throws Exception {
        TestBackend.useErrorStatus(app);
        // Built with no extras, since the error path does not need the pack name or publisher.
        MagicPackListActivity list = Robolectric.buildActivity(MagicPackListActivity.class).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // An error status never sets the adapter.
        assertEquals(null, list.adapter);
    }

    @Test
    public void downloadsAPackIntoItsRawStickerFolder() throws Exception {
        ImageView preview = download(openList());
        assertTrue(new File(raw, "01.png").exists() && new File(raw, "02.png").exists());
        // Only the unpacked images remain: neither the zip nor the .temp file survives a finished
        // download.
        assertFalse(new File(raw, "couple.zip").exists() || new File(raw, "couple.temp").exists());
        // Full alpha marks the pack as downloaded.
        assertEquals(255, preview.getImageAlpha());
    }

    @Test
    public void aRefusedDownloadLeavesNoPackFolder() throws Exception {
        // Renaming the zip in TestBackend's data folder makes the download fail; the finally block
        // renames it back so later tests still find it.
        File zip = new File(TestBackend.data, "stuff/magic_packs/couple/couple.zip"), hidden = new File(zip.getPath() + ".hidden");
        assertTrue(zip.renameTo(hidden));
        try {
            ImageView preview = download(openList());
            assertEquals(app.getString(R.string.pack_file_download_failed), ShadowToast.getTextOfLatestToast());
            // A failed download leaves no pack folder behind, not even an empty one.
            assertFalse(raw.exists());
            assertEquals(128, preview.getImageAlpha());
        } finally {
            hidden.renameTo(zip);
        }
    }

    @Test
    public void personalisesAndSavesANewPackForCreateActivity() throws Exception {
        MagicPackListActivity list = openList();
        download(list);
        // A second tap on a downloaded pack opens the manager for a result instead of downloading
        // again.
        row(list, 0).performClick();
        MagicPackManagerActivity manager = Robolectric.buildActivity(MagicPackManagerActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0 of the manager holds the name fields and the name and colour buttons.
        View header = row(manager, 0);
        ((EditText) header.findViewById(R.id.boy_name_et)).setText("Sam");
        ((EditText) header.findViewById(R.id.girl_name_et)).setText("Kim");
        // The names are applied before the caption is read; with "Sam" and "Kim" the first
        // sticker's caption reads "Sam loves Kim".
        header.findViewById(R.id.change_name_btn).performClick();
        header.findViewById(R.id.change_color_btn).performClick();
        // Finds the red swatch in the colour dialog's view tree by its background colour and taps
        // it.
        findColour(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RED).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView caption = row(manager, 1).findViewById(R.id.caption_label);
        assertEquals("Sam loves Kim", caption.getText().toString());
        assertEquals(RED, caption.getCurrentTextColor());

        // CreateActivity's MagicPackReceiver reads the pack this way
        StickerPack[] received = new StickerPack[1];
        // Registered before saving so the broadcast sent on save is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getParcelableExtra("magicStickerPack");
            }
        }, new IntentFilter("UPDATE_PACK_LIST"));
        // Saving sends the pack on "UPDATE_PACK_LIST" and sets RESULT_OK.
        shadowOf(manager).clickMenuItem(R.id.action_save);
        waitFor(() -> received[0] != null);

        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        StickerPack pack = received[0];
        assertEquals("Us", pack.name);
        Cursor stickers = new StickerDatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT imagefile FROM stickers WHERE packId = ? ORDER BY _id", new String[]{String.valueOf(pack.id)});
        assertEquals(3, stickers.getCount());
        stickers.moveToFirst();
        // Sticker files are named after the raw file plus "_" and the pack identifier: raw "01" in
        // pack x gives "01_x.webp".
        assertEquals("01_" + pack.identifier + ".webp", stickers.getString(0));
        String dir = new StorageHelper(app).getSubdirectoryPath(pack.identifier);
        // Stickers are written 512 pixels wide and the tray image 96.
        assertEquals(512, BitmapFactory.decodeFile(dir + "03_" + pack.identifier + ".webp").getWidth());
        assertEquals(96, BitmapFactory.decodeFile(dir + "tray_image.png").getWidth());
        // A PNG of each sticker is also written under tg/ in the pack folder.
        Bitmap png = BitmapFactory.decodeFile(dir + "tg/01_" + pack.identifier + ".png");
        int red = 0;
        // Counts exact RED pixels in the top 80 rows of the 512-pixel-wide PNG; more than 50 shows
        // the caption was drawn there in the chosen colour.
        for (int x = 0; x < 512; x++) for (int y = 0; y < 80; y++) if (png.getPixel(x, y) == RED) red++;
        assertTrue("caption drawn in the chosen colour", red > 50);
    }
}
