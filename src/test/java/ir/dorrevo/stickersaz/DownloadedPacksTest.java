/*
 * Robolectric tests that seed the app's SQLite database and sticker folder with three packs, then
 * drive the downloaded-packs list, a pack's details screen and the removal dialog. setUp inserts
 * "older", "mine" and "newer" in that order; only "older" and "newer" have is_download 1. Each
 * test opens the list through openList, which idles the main looper so loading work is done before
 * rows are read. The details test follows the intent the list tried to start. The removal test
 * writes the pack index first, then polls it because removal is not finished when the dialog click
 * returns.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Downloaded packs: the list (UserFragment opens it with no extras), a pack's details, removal. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPacksTest {
    private Controller app;
    private StorageHelper storage;
    /**
     * The pack inserted last in setUp, so it is first in the newest-first list; the removal test
     * expects its id gone from both tables.
     */
    private StickerPack downloaded;

    /** A pack row with three sticker rows and its (empty) files, as an import leaves them. */
    private StickerPack addPack(String identifier, int isDownload) throws Exception {
        // Rows go straight into the database, and the returned StickerPack mirrors them so a test
        // can compare with it or write an index from it without reading the database back.
        SQLiteDatabase db = new StickerDatabaseHelper(app).getWritableDatabase();
        ContentValues pack = new ContentValues();
        pack.put("identifier", identifier);
        pack.put("name", "Name " + identifier);
        pack.put("publisher", "Publisher");
        pack.put("is_download", isDownload);
        // insert returns the new row id, which every sticker row below stores in packId.
        long id = db.insert("packs", null, pack);
        List<Sticker> stickers = new ArrayList<>();
        // Sticker files and the tray image are created empty in the pack's own subdirectory; the
        // tests need them only to exist, for example so removal has files to delete.
        String dir = storage.getSubdirectoryPath(identifier);
        for (int i = 1; i <= 3; i++) {
            ContentValues sticker = new ContentValues();
            sticker.put("packId", id);
            sticker.put("imagefile", i + ".webp");
            // The Sticker's id is the stickers row id just inserted, so the object matches its
            // row.
            stickers.add(new Sticker(db.insert("stickers", null, sticker), i + ".webp", new ArrayList<>(), null, false, false));
            new File(dir, i + ".webp").createNewFile();
        }
        new File(dir, "tray_image.png").createNewFile();
        StickerPack stickerPack = new StickerPack(id, identifier, "Name " + identifier, "Publisher", false, false, false, null, false);
        stickerPack.setStickers(stickers);
        return stickerPack;
    }

    /**
     * setup() runs create, start and resume; idling the main looper afterwards runs what those
     * queued, so the adapter is filled before rows are inspected.
     */
    private DownloadedPacksActivity openList() {
        DownloadedPacksActivity list = Robolectric.buildActivity(DownloadedPacksActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so asking
     * for an off-screen row throws a NullPointerException here.
     */
    private static View row(android.app.Activity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Before
    public void setUp() throws Exception {
        app = (Controller) RuntimeEnvironment.getApplication();
        storage = new StorageHelper(app);
        // Granted before each test so code that checks the storage permission goes ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Insertion order gives rising row ids, which the newest-first assertions depend on;
        // "mine" has is_download 0 and must not be listed.
        addPack("older", 1);
        addPack("mine", 0);
        downloaded = addPack("newer", 1);
    }

    @Test
    public void listsTheDownloadedPacksNewestFirst() {
        DownloadedPacksActivity list = openList();
        RecyclerView recyclerView = list.findViewById(R.id.recycler_view);
        // Two rows, not three: the pack with is_download 0 is left out.
        assertEquals(2, recyclerView.getAdapter().getItemCount());
        assertEquals("Name newer", ((TextView) row(list, 0).findViewById(R.id.name_label)).getText().toString());
        assertEquals("Name older", ((TextView) row(list, 1).findViewById(R.id.name_label)).getText().toString());
    }

    @Test
    public void opensAPackWithItsStickersAndAddsItToWhatsApp() {
        DownloadedPacksActivity list = openList();
        row(list, 0).findViewById(R.id.wrapper_card_view).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Robolectric records started activities rather than launching them, so the details screen
        // is built by hand from the recorded intent.
        DownloadedPackDetailsActivity details = Robolectric.buildActivity(DownloadedPackDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView recyclerView = details.findViewById(R.id.recycler_view);
        // One header row plus one row per sticker: 1 + 3 = 4.
        assertEquals(1 + 3, recyclerView.getAdapter().getItemCount());
        assertEquals("Name newer", ((TextView) row(details, 0).findViewById(R.id.name_label)).getText().toString());
        assertEquals("Publisher", ((TextView) row(details, 0).findViewById(R.id.details_label)).getText().toString());

        // Position 0 is the header, so position 2 is the second sticker, 2.webp.
        row(details, 2).performClick();
        Dialog sticker = ShadowDialog.getLatestDialog();
        sticker.findViewById(R.id.whatsapp_only_btn).performClick();
        Intent add = shadowOf(details).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.getAction());
        assertEquals("newer", add.getStringExtra("sticker_pack_id"));
        // Adding the pack also wrote the index that loadStickerPacks reads, with this pack first
        // and its stickers in database order, so sticker 1 is 2.webp.
        StickerPack indexed = storage.loadStickerPacks().get(0);
        assertEquals("newer", indexed.identifier);
        assertEquals("2.webp", indexed.getStickers().get(1).fileName);
    }

    @Test
    public void removesAPackWithItsRowsFilesAndIndexEntry() throws Exception {
        // The index holds the pack to remove and one other, so exactly "other" must remain
        // afterwards.
        List<StickerPack> index = new ArrayList<>();
        index.add(downloaded);
        index.add(addPack("other", 0));
        new PackJsonWriter().writePacksIndex(app, index);
        DownloadedPacksActivity list = openList();

        // Row 0 is "newer", the pack held in downloaded.
        row(list, 0).findViewById(R.id.remove_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls at most 100 times with 20 ms sleeps (about two seconds), idling the looper each
        // round so callbacks posted back are delivered, and stops once the index has shrunk to one
        // entry.
        for (int i = 0; i < 100 && storage.loadStickerPacks().size() > 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, storage.loadStickerPacks().size());
        assertEquals("other", storage.loadStickerPacks().get(0).identifier);
        // The pack's folder, named by its identifier, is deleted along with its files.
        assertFalse(new File(storage.getAppDirectory(), "newer").exists());
        SQLiteDatabase db = new StickerDatabaseHelper(app).getReadableDatabase();
        String[] id = {String.valueOf(downloaded.id)};
        // Both the pack row and its sticker rows go, matched by the same id.
        assertEquals(0, db.rawQuery("SELECT * FROM packs WHERE _id = ?", id).getCount());
        assertEquals(0, db.rawQuery("SELECT * FROM stickers WHERE packId = ?", id).getCount());
        assertEquals(app.getString(R.string.remove_pack_done), ShadowToast.getTextOfLatestToast());
        // The list drops the removed row as well, leaving "older".
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
