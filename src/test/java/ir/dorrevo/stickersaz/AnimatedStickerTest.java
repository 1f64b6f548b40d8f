package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Movie;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The three ways to an animated sticker, through the screens with media made by ffmpeg at test time.
 * The device's media come from a MediaStore provider here, and GIFs decode through a Movie shadow
 * (Robolectric's Movie decodes nothing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2000dp-h600dp", shadows = AnimatedStickerTest.GifMovie.class)
public class AnimatedStickerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Rows of the device's media: path, duration. */
    static final List<Object[]> media = new ArrayList<>();

    /** Reads the GIF's size from its header, so GalleryActivity can tell square GIFs. */
    @Implements(Movie.class)
    public static class GifMovie {
        int width, height;

        @Implementation
        protected static Movie decodeFile(String path) throws Exception {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            if (b.length < 10 || !new String(b, 0, 3, "ISO-8859-1").equals("GIF")) return null;
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            GifMovie shadow = Shadow.extract(movie);
            shadow.width = (b[6] & 0xff) | (b[7] & 0xff) << 8;
            shadow.height = (b[8] & 0xff) | (b[9] & 0xff) << 8;
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }
    }

    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : media) cursor.addRow(columns.length == 1 ? new Object[]{row[0]} : row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        media.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File make(String name, String... args) {
        File file = new File(tmp.getRoot(), name);
        String[] command = new String[args.length + 2];
        command[0] = "-y";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = file.getPath();
        FFmpegKit.executeWithArguments(command);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View root, int id) {
        idle();
        root.findViewById(id).performClick();
        idle();
    }

    /** Taps the item of the latest list dialog. */
    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Taps the view that holds the label text, as the editor's tool buttons do. */
    private static boolean tapLabel(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
            return ((View) view.getParent()).performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapLabel(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    /** Picks the gallery item at position; the result GalleryActivity returns. */
    private Intent pick(boolean gif, int position, int fitImage) {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("isGifPicker", gif)).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        idle();
        tap(grid.findViewHolderForAdapterPosition(position).itemView, R.id.image_view);
        if (fitImage != 0) tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fitImage);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        return shadowOf(gallery).getResultIntent();
    }

    /** A 512x512 animated WebP with at least minFrames frames and at most 512,000 bytes. */
    private static void assertSticker(File file, int minFrames) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        String head = new String(b, 0, 16, "ISO-8859-1");
        assertEquals("RIFF....WEBPVP8X", head.substring(0, 4) + "...." + head.substring(8));
        assertTrue("animated", (b[20] & 2) != 0);
        assertEquals(512, 1 + (b[24] & 0xff) + ((b[25] & 0xff) << 8));
        assertEquals(512, 1 + (b[27] & 0xff) + ((b[28] & 0xff) << 8));
        int frames = new String(b, "ISO-8859-1").split("ANMF", -1).length - 1;
        assertTrue(frames + " frames", frames >= minFrames);
        assertTrue(b.length + " bytes", b.length <= 512000);
    }

    @Test
    public void gifsBecomeStickersWithEitherFit() throws Exception {
        File square = make("square.gif", "-f", "lavfi", "-i", "testsrc=size=240x240:rate=10", "-t", "2");
        File wide = make("wide.gif", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-t", "2");
        media.add(new Object[]{wide.getPath(), 0L});
        media.add(new Object[]{tmp.getRoot() + "/photo.jpg", 0L});
        media.add(new Object[]{square.getPath(), 0L});
        int[][] cases = {{1, 0}, {0, R.id.normal_image}, {0, R.id.center_crop_image}};
        for (int[] c : cases) {
            Intent picked = pick(true, c[0], c[1]);
            assertEquals((c[0] == 1 ? square : wide).getPath(), picked.getStringExtra("path"));
            assertEquals(c[1] == R.id.center_crop_image, picked.getBooleanExtra("centerCrop", true));
            File out = new File(tmp.getRoot(), "sticker.webp");
            String fit = picked.getBooleanExtra("centerCrop", false) ? "crop=w='min(iw,ih)':h='min(iw,ih)',scale=512:512,setsar=1"
                    : "scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=black@0";
            FFmpegKit.executeWithArguments(new String[]{"-y", "-i", picked.getStringExtra("path"), "-vcodec", "webp",
                    "-vf", "fps=12," + fit, "-quality", "50", "-loop", "0", out.getPath()});
            assertSticker(out, 2);
        }
    }

    @Test
    public void trimmedVideoBecomesSticker() throws Exception {
        File video = make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-t", "8", "-pix_fmt", "yuv420p");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        media.add(new Object[]{"/sdcard/long.mp4", 61000L});
        media.add(new Object[]{video.getPath(), 8000L});
        Intent picked = pick(false, 1, 0);
        Activity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class,
                new Intent().putExtra("path", picked.getStringExtra("path"))).setup().get();
        ViewGroup bars = (ViewGroup) ((ViewGroup) trimmer.findViewById(R.id.timeLine)).getChildAt(0);
        // dragging the end to 8 s pulls the start along to keep the range at 5 s
        ((SeekBar) bars.getChildAt(3)).setProgress(8000);
        shadowOf(trimmer).clickMenuItem(R.id.action_crop);
        Intent range = shadowOf(trimmer).getResultIntent();
        long start = range.getLongExtra("startTime", -1), end = range.getLongExtra("endTime", -1);
        assertEquals(3000, start);
        assertEquals(8000, end);
        File out = new File(tmp.getRoot(), "sticker.webp");
        FFmpegKit.executeWithArguments(new String[]{"-y", "-ss", String.format(Locale.ENGLISH, "%.03f", start / 1000.0f),
                "-t", String.format(Locale.ENGLISH, "%.03f", (end - start) / 1000.0f), "-i", range.getStringExtra("path"),
                "-vf", "fps=12,scale=512:512:force_original_aspect_ratio=decrease,format=rgba,pad=512:512:-1:-1:color=black@0",
                "-vcodec", "libwebp", "-lossless", "0", "-compression_level", "2", "-q:v", "50", "-loop", "0", "-preset", "photo", "-an", "-vsync", "0", out.getPath()});
        assertSticker(out, 12);
    }

    @Test
    public void framesBecomeSticker() throws Exception {
        NewCustomGifActivity maker = Robolectric.buildActivity(NewCustomGifActivity.class,
                new Intent().putExtra("identifier", "777").putExtra("newStickerName", "01_777")).setup().get();
        RecyclerView strip = maker.findViewById(R.id.recycler_view);
        tap(strip.getChildAt(0), R.id.add_frame_iv);
        choose(2); // blank frame 1
        tap(strip.findViewHolderForAdapterPosition(1).itemView, R.id.add_frame_iv);
        choose(0); // copy of frame 1 as frame 2
        tap(strip.findViewHolderForAdapterPosition(2).itemView, R.id.add_frame_iv);
        choose(2); // blank frame 3
        tap(strip.findViewHolderForAdapterPosition(2).itemView, R.id.edit_iv);
        choose(1); // frame 2 in the editor
        Intent toEditor = shadowOf(maker).getNextStartedActivityForResult().intent;
        StickerManagerActivity editor = Robolectric.buildActivity(StickerManagerActivity.class, toEditor).setup().get();
        tapLabel(editor.getWindow().getDecorView(), editor.getString(R.string.text));
        tapLabel(editor.getWindow().getDecorView(), editor.getString(R.string.add_text));
        View textDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) textDialog.findViewById(R.id.text_edit_text)).setText("Hi");
        tap(textDialog, R.id.done_button);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        byte[] edited = Files.readAllBytes(new File(new StorageHelper(maker).getFramesDirectory(), toEditor.getStringExtra("frameName")).toPath());
        shadowOf(maker).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        tap(strip.findViewHolderForAdapterPosition(2).itemView, R.id.move_to_right_btn); // edited frame to 1
        tap(strip.findViewHolderForAdapterPosition(3).itemView, R.id.delete_iv);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) delete.findViewById(R.id.delete_option_rg)).check(R.id.this_frame_only_rb);
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(maker).clickMenuItem(R.id.action_save);
        for (int i = 0; i < 300 && !maker.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        String frames = new StorageHelper(maker).getFramesDirectory();
        assertArrayEquals(edited, Files.readAllBytes(new File(frames, "frame_001.png").toPath()));
        assertFalse(new File(frames, "frame_003.png").exists());
        assertSticker(new File(maker.getFilesDir(), "StickerSaz/777/01_777.webp"), 2);
    }
}
