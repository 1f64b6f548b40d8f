/*
 * SQLite helper for a database named "db" at schema version 5. It holds a packs table and a
 * stickers table whose packId points at a pack's _id. onCreate builds the full schema for a fresh
 * install, and onUpgrade adds columns to older ones. insertDownloadedPack writes one pack row and
 * then its sticker rows through a database the caller opens.
 */
package ir.dorrevo.stickersaz;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

class StickerDatabaseHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     */
    private final static int DATABASE_VERSION = 5;

    StickerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets every column here, so onUpgrade does not run for it.
        db.execSQL(
                "CREATE TABLE packs (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "is_download INTEGER DEFAULT 0," +
                        "identifier TEXT," +
                        "name TEXT," +
                        "publisher TEXT," +
                        "imageDataVersion TEXT DEFAULT -1," +
                        "trayImageFile TEXT," +
                        "publisherEmail TEXT," +
                        "publisherWebsite TEXT," +
                        "privacyPolicyWebsite TEXT," +
                        "licenseAgreementWebsite TEXT," +
                        "isCreatedStickerSet INTEGER DEFAULT 0, " +
                        "isTelegramSet INTEGER DEFAULT 0, " +
                        "telegramSetName TEXT, " +
                        "isDownloadedFromTelegram INTEGER DEFAULT 0, " +
                        "animatedStickerPack INTEGER DEFAULT 0, " +
                        "isEdited INTEGER DEFAULT 0, " +
                        "dateTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP);"
        );
        db.execSQL("CREATE TABLE stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "packId NUMBER," +
                "imagefile TEXT," +
                "emojis TEXT," +
                "isAddedToTelegram INTEGER DEFAULT 0, " +
                "isEdited INTEGER DEFAULT 0, " +
                "dateTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Case 1 has no break, so it falls into case 2. Version 1 gets the case 1 and case 2
        // columns, version 2 gets only the case 2 columns, version 3 gets animatedStickerPack and
        // version 4 gets nothing in the switch. All four then reach the isDownloadedFromTelegram
        // line below. Any other oldVersion returns with no changes.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE packs ADD COLUMN isCreatedStickerSet INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE packs ADD COLUMN isTelegramSet INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE packs ADD COLUMN telegramSetName TEXT");
                db.execSQL("ALTER TABLE packs ADD COLUMN isEdited INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE stickers ADD COLUMN isAddedToTelegram TEXT DEFAULT 0");
                db.execSQL("ALTER TABLE stickers ADD COLUMN isEdited INTEGER DEFAULT 0");
            case 2:
                db.execSQL("ALTER TABLE packs ADD COLUMN imageDataVersion TEXT DEFAULT 1");
                db.execSQL("ALTER TABLE packs ADD COLUMN animatedStickerPack INTEGER DEFAULT 0");
                break;
            case 3:
                db.execSQL("ALTER TABLE packs ADD COLUMN animatedStickerPack INTEGER DEFAULT 0");
                break;
            case 4:
                break;
            default:
                return;
        }
        db.execSQL("ALTER TABLE packs ADD COLUMN isDownloadedFromTelegram INTEGER DEFAULT 0");
    }

    /**
     * Writes a downloaded or imported pack (is_download=1) and, when its row is made, one stickers
     * row a sticker in one transaction; returns the pack's row id, or -1.
     */
    static long insertDownloadedPack(SQLiteDatabase db, StickerPack pack) {
        ContentValues values = new ContentValues();
        values.put("identifier", pack.identifier);
        values.put("name", pack.name);
        values.put("publisher", pack.publisher);
        values.put("imageDataVersion", pack.imageDataVersion);
        values.put("animatedStickerPack", pack.animatedStickerPack);
        values.put("is_download", 1);

        // SQLiteDatabase.insert returns -1 when the row cannot be written; that skips the sticker
        // rows, and the -1 is returned as is.
        long packId = db.insert("packs", null, values);

        if (packId > 0) {
            // One ContentValues object is reused, and each put replaces the previous sticker's
            // values under the same keys.
            ContentValues stickerValues = new ContentValues();
            // The transaction covers only the sticker inserts, because the pack row above is
            // already written.
            db.beginTransaction();
            List<Sticker> stickers = pack.getStickers();
            for (int i = 0; i < stickers.size(); i++) {
                // A pack with no stickers gets its pack row and an empty transaction.
                stickerValues.put("packId", packId);
                stickerValues.put("imagefile", stickers.get(i).fileName);
                db.insert("stickers", null, stickerValues);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return packId;
    }
}
