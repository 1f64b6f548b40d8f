/*
 * Checks a shared pack's fields and files in a fixed order and keeps the first failure as a
 * localized message. validate stores its outcome in two static fields that isValid and
 * getErrorMessage read, so a caller must call validate first and read both before another validate
 * replaces them. Files are read through SharedPackFiles, and a read that throws counts as a
 * missing file.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

/**
 * Checks a shared pack unpacked into the temp folder before it is added, with the rules the app
 * applies to its own packs. isValid and getErrorMessage give the result of the last validate call.
 */
class PackValidator {

    /**
     * Static fields, so every caller and thread shares one result.
     */
    private static boolean valid;
    private static String errorMessage;

    static void validate(Context context, StickerPack pack) {
        errorMessage = findError(context, pack);
        valid = errorMessage == null;
    }

    static boolean isValid() {
        return valid;
    }

    static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the message of the first rule the pack breaks, or null.
     */
    private static String findError(Context context, StickerPack pack) {
        if (TextUtils.isEmpty(pack.identifier))
            return context.getString(R.string.pack_field_missing, "identifier");
        if (pack.name == null || pack.name.trim().isEmpty())
            return context.getString(R.string.pack_field_missing, "name");
        if (pack.publisher == null || pack.publisher.trim().isEmpty())
            return context.getString(R.string.pack_field_missing, "publisher");

        List<Sticker> stickers = pack.getStickers();
        int count = stickers == null ? 0 : stickers.size();
        // 3 to 30 stickers pass; 2 gives the count error with 2, and a null list counts as 0.
        if (count < 3 || count > 30)
            return context.getString(R.string.pack_sticker_count_error, count);

        // The tray is saved as a PNG under 50 KB.
        byte[] tray = readFile(context, pack, pack.trayImageFile);
        // 51200 bytes or more is rejected, and so is an empty or unreadable tray.
        if (tray == null || tray.length == 0 || tray.length >= 50 * 1024)
            return context.getString(R.string.pack_tray_error, pack.trayImageFile);

        for (Sticker sticker : stickers) {
            byte[] data = readFile(context, pack, sticker.fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the headers are decoded, giving the MIME type and size without building pixels.
            options.inJustDecodeBounds = true;
            if (data != null)
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (data == null || !"image/webp".equals(options.outMimeType)
                    || options.outWidth != 512 || options.outHeight != 512)
                return context.getString(R.string.pack_sticker_file_error, sticker.fileName);
            // Static stickers are saved under 100 * 1000 bytes, animated ones at most 512000.
            if (pack.animatedStickerPack ? data.length > 512000 : data.length >= 100 * 1000)
                return context.getString(R.string.pack_sticker_size_error, sticker.fileName, data.length);
        }
        return null;
    }

    private static byte[] readFile(Context context, StickerPack pack, String fileName) {
        try {
            return SharedPackFiles.readSharedPackFile(context, pack.identifier, fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
