/*
 * Builds a shared pack on disk — solid red stickers of chosen sizes plus a 96 px tray — and writes
 * its JSON with PackJsonWriter. It reads that JSON back with PackJsonReader and runs PackValidator
 * on the result. PackValidator keeps its outcome in static state, which each test reads through
 * isValid and getErrorMessage right after validate. The cases are a good pack, too few stickers,
 * and one sticker of the wrong size.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The good pack passes only if the validator finds these files, so this folder must match
     * where validation looks for a shared pack's images.
     */
    private final File dir = new File(new StorageHelper(context).getTempDirectory(), "tempSharedPack");

    /**
     * Only size and format matter here, so every image is a flat red fill compressed at quality
     * 80.
     */
    private void writeImage(String name, int size, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(format, 80, out);
        }
    }

    /** Unpacks a shared pack of the given sticker sizes the way an import finds it, then validates it. */
    private void validateSharedPack(int... stickerSizes) throws IOException {
        dir.mkdirs();
        StickerPack pack = new StickerPack(1, "p1", "Cats", "Me", false, false, false, null, false);
        List<Sticker> stickers = new ArrayList<>();
        for (int i = 0; i < stickerSizes.length; i++) {
            // Names run 01_p1.webp, 02_p1.webp and so on, which stays two digits only up to nine
            // stickers.
            String name = "0" + (i + 1) + "_p1.webp";
            writeImage(name, stickerSizes[i], Bitmap.CompressFormat.WEBP);
            stickers.add(new Sticker(i, name, new ArrayList<>(), null, false, false));
        }
        pack.setStickers(stickers);
        writeImage("tray_image.png", 96, Bitmap.CompressFormat.PNG);
        // The pack goes through JSON bytes and back, so the validator sees what a reader would
        // parse, not the in-memory object.
        byte[] contents = PackJsonWriter.buildPackJson(context, pack, true).toString().getBytes();
        PackValidator.validate(context, PackJsonReader.readPack(new ByteArrayInputStream(contents)));
    }

    @Test
    public void goodPackIsValid() throws IOException {
        validateSharedPack(512, 512, 512);
        assertTrue(PackValidator.getErrorMessage(), PackValidator.isValid());
    }

    @Test
    public void tooFewStickersNamesTheCountRule() throws IOException {
        validateSharedPack(512, 512);
        assertFalse(PackValidator.isValid());
        // With only two stickers, the count error is formatted with 2.
        assertEquals(context.getString(R.string.pack_sticker_count_error, 2), PackValidator.getErrorMessage());
    }

    @Test
    public void stickerOfWrongSizeIsNamed() throws IOException {
        validateSharedPack(512, 256, 512);
        assertFalse(PackValidator.isValid());
        // The second sticker is the 256 px one, so the error names 02_p1.webp.
        assertEquals(context.getString(R.string.pack_sticker_file_error, "02_p1.webp"), PackValidator.getErrorMessage());
    }
}
