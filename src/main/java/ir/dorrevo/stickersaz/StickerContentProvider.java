/*
 * Serves the stored sticker packs to WhatsApp as read-only cursors and files. Every query and file
 * request reloads the pack list through StorageHelper.loadStickerPacks, so a pack newly written to
 * the index shows up on the next call. query builds MatrixCursors for the metadata and
 * sticker-list paths, openAssetFile opens only the tray image or a listed sticker of a known pack,
 * and getType gives a MIME type for each path form. Insert, delete and update always throw.
 */
package ir.dorrevo.stickersaz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the packs of files/StickerSaz/contents.json to the sticker app: /metadata,
 * /metadata/<identifier>, /stickers/<identifier> and /stickers_asset/<identifier>/<file>, the
 * files being read from files/StickerSaz/<identifier>/.
 */
public class StickerContentProvider extends ContentProvider {
    static final String AUTHORITY = "ir.dorrevo.stickersaz.stickercontentprovider";
    /**
     * The column order must match the order of values in each packCursor row.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
            "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<StickerPack> packs() {
        List<StickerPack> packs = new StorageHelper(getContext()).loadStickerPacks();
        // A null list becomes an empty one, so lookups find nothing instead of failing.
        return packs != null ? packs : new ArrayList<>();
    }

    private StickerPack pack(String identifier) {
        for (StickerPack pack : packs())
            if (pack.identifier.equals(identifier)) return pack;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // "metadata" alone lists every pack.
        if (path.size() == 1 && path.get(0).equals("metadata")) return packCursor(packs());
        // A pack is looked up only for two-segment paths; any other length gives null.
        StickerPack pack = path.size() == 2 ? pack(path.get(1)) : null;
        // An unknown identifier gives an empty cursor rather than an error.
        if (path.get(0).equals("metadata")) {
            List<StickerPack> packs = new ArrayList<>();
            if (pack != null) packs.add(pack);
            return packCursor(packs);
        }
        if (path.get(0).equals("stickers")) {
            MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
            if (pack != null)
                for (Sticker sticker : pack.getStickers())
                    cursor.addRow(new Object[]{sticker.fileName, TextUtils.join(",", sticker.emojiList)});
            return cursor;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    private static Cursor packCursor(List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (StickerPack p : packs)
            cursor.addRow(new Object[]{p.identifier, p.name, p.publisher, p.trayImageFile,
                    p.getAndroidPlayStoreLink(), p.getIosAppStoreLink(), p.publisherEmail, p.publisherWebsite,
                    p.privacyPolicyWebsite, p.licenseAgreementWebsite, p.imageDataVersion,
                    p.avoidCache ? 1 : 0, p.animatedStickerPack ? 1 : 0});
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        StickerPack pack = path.size() == 3 && path.get(0).equals("stickers_asset") ? pack(path.get(1)) : null;
        if (pack == null) throw new FileNotFoundException(uri.toString());
        String fileName = path.get(2);
        // The name must be the pack's tray image or one of its listed stickers, so no other file
        // in the folder is opened.
        boolean listed = fileName.equals(pack.trayImageFile);
        for (Sticker sticker : pack.getStickers()) listed |= fileName.equals(sticker.fileName);
        if (!listed) throw new FileNotFoundException(uri.toString());
        File file = new File(new StorageHelper(getContext()).getAppDirectory() + pack.identifier, fileName);
        // The whole file is opened read-only from offset 0, with its length left unknown.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "metadata":
                return (path.size() == 1 ? "vnd.android.cursor.dir/vnd." : "vnd.android.cursor.item/vnd.") + AUTHORITY + ".metadata";
            case "stickers":
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            default:
                // Any other path, such as a stickers_asset file, is typed by its last segment:
                // names ending in ".png" are image/png, all others image/webp.
                return path.get(path.size() - 1).endsWith(".png") ? "image/png" : "image/webp";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
