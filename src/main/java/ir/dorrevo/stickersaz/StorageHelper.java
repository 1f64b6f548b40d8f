/*
 * Gathers storage and UI helpers around one Context: paths under the app's private files
 * directory, sticker and tray image encoding, zip extraction, file copying, intents to other apps,
 * toasts and dialogs. Many paths come from getAppDirectory, which ensures the StickerSaz folder
 * and a .nomedia file on each call. getSubdirectoryPath and the temp helpers build on it and
 * create folders as needed. The sticker and tray savers render or scale a bitmap, then lower the
 * compression quality one step at a time until the encoded bytes fit a size limit, and write the
 * result into a subfolder. Dialog buttons route to private handlers that cancel the dialog and may
 * open a Telegram link or request the storage permission.
 */
package ir.dorrevo.stickersaz;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for app storage, sticker bitmaps, intents and messages.
 */
public class StorageHelper {

    /**
     * Set once in the constructor; the instance methods read resources, directories, system
     * services and activity starts through it.
     */
    private Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * Maps a pack status code to its localized label. Any other status returns null, which callers
     * must handle. A null status throws NullPointerException, because a switch on a String calls
     * hashCode.
     */
    public static String getStatusLabel(Context context, String status) {
        switch (status) {
            case "REJECTED":
                return context.getString(R.string.rejected);
            case "WAITING":
                return context.getString(R.string.waiting);
            case "INACTIVE":
                return context.getString(R.string.inactive);
            default:
                return null;
        }
    }

    private String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Abbreviates a count to one decimal using the default locale's separator. For example, 1500
     * gives "1.5 K", 2500000 gives "2.5 M" and 999 stays "999". Millions are checked first, so a
     * value of a million or more is never shown in K.
     */
    static String formatCount(int count) {
        float thousands = (float) count / 1000;
        float millions = (float) count / 1000000;
        if (count >= 1000000)
            return String.format(Locale.getDefault(), "%.01f M", (millions));
        if (count >= 1000)
            return String.format(Locale.getDefault(), "%.01f K", (thousands));
        else
            return String.format(Locale.getDefault(), "%d", count);
    }

    private static void closeDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Cancels the error dialog first, then opens the support channel through openTelegramDomain,
     * which shows a toast when no app handles the tg link.
     */
    private void supportAction(DialogInterface dialog, int id) {
        dialog.cancel();
        openTelegramDomain("example_support");
    }

    private void storagePermissionAction(Activity activity, DialogInterface dialog, int id) {
        // Request code 1 is what the activity's permission result callback receives for this
        // request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        // When the system reports that no rationale should be shown, a toast tells the user the
        // permission was not granted.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showToastResource(R.string.no_permission_granted);
    }

    private static void closeDialogWithoutError(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Writes a drawable resource out once as an encoded image. An existing file is left untouched.
     * Otherwise the bitmap is decoded, compressed in memory with the given format and quality, and
     * then written. Write failures are only logged.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void saveResourceToFile(Context context, int resourceId, String filePath, Bitmap.CompressFormat bmpFormat, int quality) {
        File file = new File(filePath);
        if (!file.exists()) {
            Bitmap source = BitmapFactory.decodeResource(context.getResources(), resourceId);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            source.compress(bmpFormat, quality, bos);
            try {
                // The result of createNewFile is ignored, since the FileOutputStream below creates
                // the file anyway.
                file.createNewFile();
                FileOutputStream outfile = new FileOutputStream(file);
                outfile.write(bos.toByteArray());
                outfile.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Sends plain text through ACTION_SEND. NEW_TASK lets a non-Activity context start it, and
     * when no app handles the intent the exception is only logged.
     */
    public static void shareText(Context context, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(sendIntent); }
        catch (ActivityNotFoundException e) { e.printStackTrace(); }
    }

    /**
     * Copies a file in 1 KB chunks, overwriting the destination. An IOException is only logged,
     * and the destination may then hold part of the data.
     */
    static void copyFile(String source, String destination) {
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream. Only len bytes are written from each chunk,
            // because the last chunk is usually shorter than the buffer.
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            in.close();
            out.flush(); out.close();
        }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Uses the same chunked copy as copyFile, but the source is an asset opened by its
     * asset-relative name through the AssetManager.
     */
    static void copyAssetToFile(Context context, String assetName, String path) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream in = assetManager.open(assetName);
            OutputStream out = new FileOutputStream(path);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            in.close();
            out.flush(); out.close();
        }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Encodes in memory so callers can measure the byte count before deciding to write the file.
     */
    private byte[] compressBitmap(Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bos);
        return bos.toByteArray();
    }

    /**
     * Returns the folder path under the app directory with a trailing separator, so callers append
     * a file name directly. mkdirs also creates missing parents, so folder may be nested, such as
     * "stuff/twemoji".
     */
    public String getSubdirectoryPath(String folder) {
        // Get the directory for the folder.
        File file = new File(getAppDirectory(), folder);
        if (!file.exists()) file.mkdirs();
        return file + File.separator;
    }

    String getPlayStoreLink() {
        return "https://play.google.com/store/apps/details?id=ir.dorrevo.stickersaz";
    }

    void openTelegramDomain(String domain) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + domain));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context.getString(R.string.telegram_not_installed));
        }
    }

    /**
     * Resolves StickerSaz/.temp/ through getSubdirectoryPath, creating it if missing.
     */
    public String getTempDirectory() {
        return getSubdirectoryPath(".temp");
    }
    
    /**
     * The path is fixed to StickerSaz/.temp/temp.png, so each saveTempPng call overwrites the
     * previous temp image.
     */
    String getTempImagePath() {
        File file = new File(getAppDirectory(), ".temp");
        if (!file.exists()) file.mkdirs();
        return file + File.separator + "temp.png";
    }

    /**
     * Opens the Play Store page of the Android System WebView package. A missing handler shows a
     * toast instead of throwing.
     */
    void openWebViewStorePage() {
        String link = "http://play.google.com/store/apps/details?id=com.google.android.webview";
        Uri webpage = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            showToastResource(R.string.no_app_for_link);
        }
    }

    /**
     * Builds the store link from the running package name rather than a fixed id.
     */
    void openAppOnPlayStore() {
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Uri webpage = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(intent); }
        catch (ActivityNotFoundException e) {
            showToastResource(R.string.no_app_for_link);
        }
    }

    /**
     * Parses contents.json in the app directory into sticker packs. Returns null, not an empty
     * list, when the file does not exist. An IOException or IllegalStateException is rethrown as a
     * RuntimeException with the cause attached, and try-with-resources closes the stream in every
     * case.
     */
    List<StickerPack> loadStickerPacks() {
        String contentsJsonPath = getAppDirectory() + "contents.json";
        List<StickerPack> stickerPackList = null;
        if (new File(contentsJsonPath).exists())  {
            try {
                try (InputStream contentsInputStream = new FileInputStream(new File(contentsJsonPath))) {
                    stickerPackList = PackJsonReader.readPacks(contentsInputStream);
                }
            } catch (IOException | IllegalStateException e) {
                throw new RuntimeException("contents.json file has some issues: " + e.getMessage(), e);
            }
        }
        return stickerPackList;
    }

    /**
     * Removing contents.json makes the next loadStickerPacks call return null. Nothing happens
     * when the file is already absent.
     */
    void deleteContentsFile() {
        String contentJsonPath = getAppDirectory() + "contents.json";
        File contentsFile = new File(contentJsonPath);
        if (contentsFile.exists()) contentsFile.delete();
    }

    void showStoragePermissionDialog(Activity activity) {
        // The dialog appears only on API 23 (M) and later, where runtime permissions exist. It
        // cannot be cancelled by touching outside, so the user must pick confirm, which requests
        // the permission, or decline, which only closes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.request_permission_dialog_title)
                    .setMessage(R.string.write_external_storage_permission_description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> storagePermissionAction(activity, dialog, which))
                    .setNegativeButton(R.string.decline, (dialog, which) -> closeDialogWithoutError(dialog, which))
                    .show();
    }

    /**
     * Renders the view at its current size into an ARGB bitmap and writes a 512x512 encoding under
     * stickerFileName in stickerDirectory. The view must already be laid out, because
     * Bitmap.createBitmap throws IllegalArgumentException for a zero width or height.
     */
    void saveViewAsSticker(View view, String stickerDirectory,
                           String stickerFileName, int fileSizeLimitation, Bitmap.CompressFormat format) throws IOException {
        // Create a bitmap from layout.
        Bitmap tempBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tempBitmap);
        view.draw(c);
        // Scale bitmap to 512x512.
        Bitmap whatsappBitmap = Bitmap.createScaledBitmap(tempBitmap, 512, 512, true);
        // Marks the bitmap as having alpha, so transparent pixels are kept when encoding.
        whatsappBitmap.setHasAlpha(true);
        // Compress bitmap to adjust size and quality.
        int quality = 100;
        byte[] byteArray = compressBitmap(whatsappBitmap, quality, format);
        // Adjust image quality based on maximum quality value.
        while (byteArray.length >= (fileSizeLimitation * 1000) && quality > 0) {
            quality--;
            byteArray = compressBitmap(whatsappBitmap, quality, format);
        }
        // getSubdirectoryPath creates the folder and ends with a separator, so the file name is
        // appended directly.
        String stickerImagePath = getSubdirectoryPath(stickerDirectory) + stickerFileName;

        // Write image to file.
        FileOutputStream outStream = new FileOutputStream(stickerImagePath);
        outStream.write(byteArray);
        outStream.flush();
        outStream.close();
    }

    /**
     * Draws the text centered at the top of a 512x512 canvas. The image decoded from stickerSource
     * is scaled to a square filling the height left beneath the text. The same quality loop as
     * saveViewAsSticker then runs before the file is written.
     */
    void saveTextSticker(String stickerDirectory, String stickerSource, String stickerFileName,
                         String stickerText, int textSize, int stickerTextColor,
                         int fileSizeLimitation, Bitmap.CompressFormat format) throws IOException {
        // Create a bitmap from layout.
        Bitmap tempBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tempBitmap);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(stickerTextColor);
        textPaint.setTextSize(textSize);
        // Lay out text across the canvas width
        int canvasWidth = c.getWidth();
        // A line spacing multiplier of 0.7 pulls wrapped lines closer together. The layout width
        // equals the canvas width, so left works out to 0.
        StaticLayout textLayout = new StaticLayout(stickerText, textPaint, canvasWidth, Layout.Alignment.ALIGN_CENTER, 0.7f, 0, false);
        // get height of multiline text in px, the image is placed below it
        int textHeight = textLayout.getHeight();
        float left = (tempBitmap.getWidth() - canvasWidth) / 2;
        // save and restore wrap the translate, so later drawing on the canvas uses the
        // untranslated origin.
        c.save();
        c.translate(left, 0);
        textLayout.draw(c);
        c.restore();

        // decodeFile returns null when stickerSource cannot be decoded, and the getConfig call
        // below then throws a NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeFile(stickerSource);

        Bitmap.Config bitmapConfig = bitmap.getConfig();
// set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
// make a mutable copy of the decoded bitmap
        bitmap = bitmap.copy(bitmapConfig, true);

        // The image gets all the height left below the text, as a square. For example, 160 px of
        // text gives a 352x352 image. Text of 512 px or more leaves a size of zero or less, and
        // createScaledBitmap then throws IllegalArgumentException.
        int tempImageSize = (c.getHeight() - textHeight);
        Bitmap resizedImage = Bitmap.createScaledBitmap(bitmap, tempImageSize, tempImageSize, false);

        // Centers the image horizontally: for a 352 px square, (512 - 352) / 2 = 80. Vertically it
        // starts right under the text.
        c.drawBitmap(resizedImage, (tempBitmap.getWidth() - resizedImage.getWidth()) / 2, textHeight, null);
        // compress bitmap to adjust size and quality
        int quality = 100;
        byte[] byteArray = compressBitmap(tempBitmap, quality, format);

        // Uses the same limit rule as saveViewAsSticker: kilobytes of 1000 bytes, lowering the
        // quality one step per try down to 0.
        while (byteArray.length >= (fileSizeLimitation * 1000) && quality > 0) {
            quality--;
            byteArray = compressBitmap(tempBitmap, quality, format);
        }
        String stickerImagePath = getSubdirectoryPath(stickerDirectory) + stickerFileName;

// write image to file
        FileOutputStream outStream = new FileOutputStream(stickerImagePath);
        outStream.write(byteArray);
        outStream.flush();
        outStream.close();
    }

    /**
     * Writes the bitmap as a full-quality PNG to the shared temp path, replacing any previous temp
     * image.
     */
    void saveTempPng(Bitmap stickerBitmap) throws IOException {
        FileOutputStream outStream = new FileOutputStream(getTempImagePath());
        stickerBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        outStream.close();
    }

    /**
     * Opens the pack's t.me addstickers link. If no app handles the URL, the
     * Telegram-not-installed toast is shown.
     */
    void openTelegramStickerPack(String stickerPackName) {
        try {
            Intent intentActionView = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://t.me/addstickers/" + stickerPackName));
            intentActionView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentActionView);
        } catch (ActivityNotFoundException e) {
            showToast(context.getString(R.string.telegram_not_installed));
        }
    }

    /**
     * Shows the image as grayscale and half transparent: saturation 0 removes color, and an alpha
     * of 128 out of 255 halves the opacity.
     */
    void setImageGrayscale(ImageView imageView) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
        imageView.setImageAlpha(128);
    }

    /**
     * Takes a string resource id rather than text, and shows it with Toast.LENGTH_LONG like
     * showToast.
     */
    void showToastResource(int message) {
        Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show();
    }

    void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Extracts the archive's entries into destinationFolder. The folder must end with a separator,
     * because entry names are appended to it as plain strings. Any exception ends the extraction
     * and is only logged.
     */
    void unzipFile(String zipFile, String destinationFolder) {
        try  {
            FileInputStream fileInput = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fileInput);
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[2048];
            // The canonical root gets a trailing separator, so a sibling such as /data/packs2 does
            // not pass the prefix check for /data/packs.
            String destinationRoot = new File(destinationFolder).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String filePath = destinationFolder + ze.getName();
                // Skip entries that would be written outside the destination folder.
                if (!new File(filePath).getCanonicalPath().startsWith(destinationRoot))
                    continue;
                FileOutputStream fout = new FileOutputStream(filePath);
                BufferedOutputStream bufferOut = new BufferedOutputStream(fout, 2048);
                // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
                // archive, so each inner loop copies exactly one entry.
                while ((count = zis.read(buffer, 0, 2048)) != -1) {
                    bufferOut.write(buffer, 0, count);
                }
                bufferOut.flush();
                bufferOut.close();
            }
            fileInput.close();
            zis.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error dialog for a failed pack addition: confirm only cancels it, while support cancels it
     * and opens the support channel.
     */
    void showAddToWhatsAppError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error)
                .setMessage(R.string.add_to_whatsapp_error)
                .setPositiveButton(R.string.confirm, (dialog, id) -> closeDialog(dialog, id))
                .setNeutralButton(R.string.support, (dialog, id) -> supportAction(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks only the WRITE_EXTERNAL_STORAGE grant for the given activity.
     */
    boolean hasStoragePermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Writes the bitmap as tray_image.png in the pack folder without resizing it. Quality drops
     * one step per try while the PNG output is at least 50 KiB (51200 bytes) and quality is above
     * 0. Unlike the sticker savers, this limit counts units of 1024 bytes.
     */
    void saveTrayImage(Bitmap trayBitmap, String stickerPackDirectory) throws IOException {
        // Compress bitmap to adjust size and quality.
        int maxFileSize = 50;
        int quality = 100;
        byte[] byteArray = compressBitmap(trayBitmap, quality, Bitmap.CompressFormat.PNG);
        // adjust image quality based on maximum quality value
        while (byteArray.length >= (maxFileSize * 1024) && quality > 0) {
            quality--;
            byteArray = compressBitmap(trayBitmap, quality, Bitmap.CompressFormat.PNG);
        }

        String trayImagePath = getSubdirectoryPath(stickerPackDirectory) + "tray_image.png";
        FileOutputStream stream = new FileOutputStream(trayImagePath);
        stream.write(byteArray);
        stream.flush();
        stream.close();
    }

    /**
     * Builds the ENABLE_STICKER_PACK intent without starting it; the caller starts it. Its extras
     * carry the pack id, this app's StickerContentProvider authority and the display name, and the
     * URI read and write grant flags are set on it.
     */
    Intent createEnableStickerPackIntent(String stickerPackIdentifier, String stickerPackName) {
        Intent stickerPackIntent = new Intent();
        stickerPackIntent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        stickerPackIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        stickerPackIntent.putExtra("sticker_pack_id", stickerPackIdentifier);
        stickerPackIntent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        stickerPackIntent.putExtra("sticker_pack_name", stickerPackName);
        return stickerPackIntent;
    }

    /**
     * Numbers the next sticker after the last one in the list. The part of the last fileName
     * before its first underscore is parsed, incremented and zero-padded to two digits. For
     * example, a last name "07_cats" with set name "cats" gives "08_cats", and an empty list gives
     * "01_cats". A last name without a numeric prefix makes parseInt throw NumberFormatException.
     */
    String nextStickerFileName(List<Sticker> list, String stickerSetName) {
        String stickerFileName = "01_" + stickerSetName;
        if (list.size() > 0) {
            String[] lastStickerNameParts = list.get(list.size() - 1).fileName.split("_");
            stickerFileName = String.format(Locale.ENGLISH, "%02d_%s",
                    Integer.parseInt(lastStickerNameParts[0]) + 1, stickerSetName);
        }
        return stickerFileName;
    }

    /**
     * Uses the same two-digit pattern: 3 and "cats" give "03_cats", and numbers from 100 up get
     * three digits.
     */
    String formatStickerFileName(String serverStickerSetName, int fileNumber) {
        return String.format(Locale.ENGLISH, "%02d_%s", fileNumber, serverStickerSetName);
    }

    /**
     * Loads the image at realPath as a file URI through the content resolver and scales it to
     * 96x96. It then applies the same 50 KiB quality loop and tray_image.png destination as
     * saveTrayImage.
     */
    void saveTrayImageFromUri(String realPath, String stickerPackDirectory) throws IOException {
        Bitmap source = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(new File(realPath)));

        Bitmap base = Bitmap.createScaledBitmap(source, 96, 96, true);

        // compress bitmap to adjust size and quality
        int maxFileSize = 50;
        int quality = 100;
        byte[] byteArray = compressBitmap(base, quality, Bitmap.CompressFormat.PNG);
        // adjust image quality based on maximum quality value
        while (byteArray.length >= (maxFileSize * 1024) && quality > 0) {
            quality--;
            byteArray = compressBitmap(base, quality, Bitmap.CompressFormat.PNG);
        }
        String trayImagePath = getSubdirectoryPath(stickerPackDirectory) + "tray_image.png";

        FileOutputStream stream = new FileOutputStream(trayImagePath);
        stream.write(byteArray);
        stream.flush();
        stream.close();
    }

    /**
     * Deletes each direct child, then the folder itself. File.delete removes only files and empty
     * folders, and reports failure by returning false, which is not checked here.
     */
    void deleteDirectory(String fileName) {
        File f = new File(fileName);
        if (f.exists()) {
            String[] children = f.list();
            if (children.length != 0)
                for (String child : children)
                    new File(fileName, child).delete();
            f.delete();
        }
    }

    /**
     * Each check below overrides the previous one: below 1024 bytes the size is in B, else in KB,
     * or in MB or GB once that unit's rounded value exceeds 1. For example, 500 gives "500 B", 1100
     * gives "1 KB", 1536 gives "2 KB" and 3000000 gives "3 MB".
     */
    String formatFileSize(long fileSize) {
        DecimalFormat fileSizeFormat = new DecimalFormat("0");
        final long thresholdKB = 1024;
        double kb = Math.round(fileSize / ((double)thresholdKB));
        double mb = Math.round(fileSize / ((double)1024*1024));
        double gb = Math.round(fileSize / ((double)1024*1024*1024));
        String sizeText = null;
        if (fileSize < thresholdKB) sizeText = fileSizeFormat.format(fileSize).concat(" B");
        if (fileSize >= thresholdKB) sizeText = fileSizeFormat.format(kb).concat(" KB");
        if (mb > 1) sizeText = fileSizeFormat.format(mb).concat(" MB");
        if (gb > 1) sizeText = fileSizeFormat.format(gb).concat(" GB");
        return sizeText;
    }

    /**
     * Appends /ads/ and the file name to the server address from SettingsStore. replace binds
     * before +, so it acts only on the literal template and never on text in the address.
     */
    String getAdUrl(String fileName) {
        return new SettingsStore(context).getServerAddress() + "/ads/{filename}".replace("{filename}", fileName);
    }

    /**
     * Uses the same pattern as getAdUrl, with the template /stuff/cliparts/.
     */
    String getClipartUrl(String clipartFileName) {
        return new SettingsStore(context).getServerAddress() + "/stuff/cliparts/{filename}".replace("{filename}", clipartFileName);
    }

    /**
     * Returns the StickerSaz folder inside the app's private files directory, with a trailing
     * separator. Each call ensures the folder and an empty .nomedia file exist; .nomedia tells the
     * media scanner not to index the images there. A failure to create .nomedia is only logged.
     */
    String getAppDirectory() {
        File appDirectory = new File(getFilesDirPath(), "StickerSaz");
        if (!appDirectory.exists()) appDirectory.mkdir();

        try {
            // create .nomedia
            File noMedia = new File(appDirectory,".nomedia");
            if (!noMedia.exists()) noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appDirectory + File.separator;
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID. When that is null it falls back to the Wi-Fi MAC
     * address, and when that is also null to the constant DEVICE_ID_ERROR, so the result is never
     * null.
     */
    String getDeviceId() {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            androidID = wm.getConnectionInfo().getMacAddress();
        }
        if (androidID == null) androidID = "DEVICE_ID_ERROR";
        return androidID;
    }

    /**
     * Builds StickerSaz/subfolder under the files directory without going through getAppDirectory,
     * so no .nomedia file is made here. The folders are created only when create is true, and the
     * path, with a trailing separator, is returned either way.
     */
    String getStickerSazPath(String subfolder, boolean create) {
        File appDirectory = new File(getFilesDirPath(), "StickerSaz" + File.separator + subfolder);

        if (!appDirectory.exists() && create) appDirectory.mkdirs();

        return appDirectory.getAbsolutePath() + File.separator;
    }

    /**
     * Returns the path to emojiText plus ".png" in stuff/twemoji and creates that folder if
     * needed; the image file itself may not exist yet.
     */
    String getTwemojiPath(String emojiText) {
        return getSubdirectoryPath("stuff/twemoji") + emojiText + ".png";
    }

    /**
     * Codes not listed, and null when no reply was read, fall back to unknown_error.
     */
    public int getErrorMessageResource(String error) {
        // String.valueOf turns null into "null", which matches no case, so the switch cannot throw
        // on a null error.
        switch (String.valueOf(error)) {
            case "PACK_IS_BLANK":
                return  R.string.pack_is_blank;
            case "USER_PACK_DELETED":
                return R.string.user_pack_deleted;
            case "STICKER_SET_INVALID":
                return R.string.sticker_set_invalid;
            case "DISABLED_FEATURE":
                return R.string.disabled_feature;
            case "BAD_PARAMETER":
                return R.string.bad_parameter;
            case "BAD_ZIP_FILE":
                return R.string.bad_zip_file;
            case "UNAUTHORIZED_USER":
                return R.string.unauthorized_user;
            case "CLIPART_FILE_NOT_FOUND":
                return R.string.clipart_file_not_found;
            case "SENT_TO_STICKER_WORLD_SUCCESSFULLY":
                return R.string.sent_to_sticker_world_successfully;
            case "ALREADY_AVAILABLE_PACK":
                return R.string.already_available_pack;
            case "UPLOAD_FAILED":
                return R.string.upload_failed;
            case "NOT_SUPPORTED_ANIMATED_STICKER":
                    return R.string.not_supported_animated_sticker;
            case "INVALID_OTP":
                    return R.string.invalid_otp;
            case "TIMED_OUT_OTP":
                    return R.string.timed_out_otp;
            case "SUCCESS_UPDATE":
                    return R.string.success_update;
            case "PACK_ACTIVATED":
                    return R.string.pack_activated;
            case "PACK_DEACTIVATED":
                    return R.string.pack_deactivated;
            case "SUCCESS_LOGIN":
                    return R.string.success_login;
            case "INVALID_ID_TOKEN":
                    return R.string.invalid_id_token;
            case "SENT_REPORT_SUCCESSFULLY":
                    return R.string.sent_report_successfully;
            case "MAGIC_PACK_NOT_FOUND":
                    return R.string.magic_pack_not_found;
            default:
                return R.string.unknown_error;
        }
    }

    /**
     * Returns StickerSaz/.temp/frames/, creating the folders if they are missing.
     */
    public String getFramesDirectory() {
        return getStickerSazPath(".temp/frames", true);
    }

    /**
     * Both placeholders are replaced in the literal template before it is appended. For example,
     * set "cats" and file "01_cats.webp" give the server address followed by
     * /packs/cats/webp/01_cats.webp.
     */
    String getStickerWebpUrl(String serverStickerSetName, String fileName) {
        return new SettingsStore(context).getServerAddress() + "/packs/{identifier}/webp/{filename}"
                .replace("{identifier}", serverStickerSetName)
                .replace("{filename}", fileName);
    }

    /**
     * Tries the Instagram app first by restricting the intent to its package. If that app is not
     * installed, a second intent opens the profile's web URL without a package restriction.
     */
    void openInstagramProfile(String instagramId) {
        Uri uri = Uri.parse("http://instagram.com/_u/" + instagramId);
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        instagramIntent.setPackage("com.instagram.android");
        instagramIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + instagramId)));
        }
    }
}
