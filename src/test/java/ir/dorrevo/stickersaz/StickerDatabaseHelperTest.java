package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerDatabaseHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void newDatabaseHasTheWholeSchema() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new StickerDatabaseHelper(context).getWritableDatabase();
        assertEquals(5, db.getVersion());
        assertTrue(columns(db, "packs").containsAll(List.of("is_download", "identifier",
                "isTelegramSet", "telegramSetName", "isDownloadedFromTelegram", "animatedStickerPack")));
        assertTrue(columns(db, "stickers").containsAll(List.of("packId", "imagefile", "isAddedToTelegram")));
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is named db because the helper opens the same path; otherwise it would create a
        // fresh database and no upgrade would happen.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db"), null);
        old.execSQL("CREATE TABLE packs (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_download INTEGER DEFAULT 0,"
                + " identifier TEXT, name TEXT, publisher TEXT, trayImageFile TEXT)");
        old.execSQL("CREATE TABLE stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, packId NUMBER,"
                + " imagefile TEXT, emojis TEXT)");
        old.execSQL("INSERT INTO packs (identifier, name) VALUES ('p1', 'Old pack')");
        // Version 1 makes the helper upgrade from 1 to 5 instead of creating the schema. Closing
        // first lets the helper open the file with that version in place.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new StickerDatabaseHelper(context).getWritableDatabase();
        assertEquals(5, db.getVersion());
        assertTrue(columns(db, "packs").containsAll(List.of("isCreatedStickerSet", "isTelegramSet",
                "imageDataVersion", "animatedStickerPack", "isDownloadedFromTelegram")));
        assertTrue(columns(db, "stickers").containsAll(List.of("isAddedToTelegram", "isEdited")));
        try (Cursor c = db.rawQuery("SELECT name, isDownloadedFromTelegram FROM packs", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Old pack", c.getString(0));
            // The existing row gets 0 in the added isDownloadedFromTelegram column.
            assertEquals(0, c.getInt(1));
        }
    }
}
