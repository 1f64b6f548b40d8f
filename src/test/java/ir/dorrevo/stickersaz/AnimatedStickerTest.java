/*
 * Robolectric tests that drive the sticker maker's screens end to end. Each test opens an animated
 * pack, reaches a creation screen through the add tile and chooser, and hands results back between
 * activities by hand. It then waits for the pack's stickers table to grow and checks that the
 * newest file is an animated 512 x 512 WebP. Media files are written by ffmpeg into a temporary
 * folder and listed through the static media rows that MediaStoreProvider serves. NATIVE graphics
 * mode lets bitmaps decode to real pixels for the alpha checks.
 */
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
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The three ways to an animated sticker, through the screens with media made by ffmpeg at test time.
 * The device's media come from a MediaStore provider here, and GIFs decode through a Movie shadow
 * (Robolectric's Movie decodes nothing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2000dp-h600dp", shadows = AnimatedStickerTest.GifMovie.class)
public class AnimatedStickerTest {

    /**
     * Every generated media file lives here and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Rows of the device's media: path, duration. */
    static final List<Object[]> media = new ArrayList<>();

    /** Reads the GIF's size from its header, so GalleryActivity can tell square GIFs. */
    @Implements(Movie.class)
    public static class GifMovie {
        /**
         * Filled by decodeFile right after the Movie is made; width() and height() return them.
         */
        int width, height;

        @Implementation
        protected static Movie decodeFile(String path) throws Exception {
            // Reads the whole file, so the path must exist; a missing file throws rather than
            // returning null.
            byte[] b = Files.readAllBytes(new File(path).toPath());
            // Fewer than 10 bytes cannot hold the signature and both size fields. Anything not
            // starting with GIF returns null, like a failed decode.
            if (b.length < 10 || !new String(b, 0, 3, "ISO-8859-1").equals("GIF")) return null;
            // The Movie is made through its non-public constructor so that Shadow.extract yields
            // this class's instance for it.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            GifMovie shadow = Shadow.extract(movie);
            // GIF stores the logical screen size little-endian after the six-byte signature and
            // version; bytes 0x40 and 0x01 at 6 and 7 give 64 + 256 = 320.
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
            // Serves the static rows whatever the selection and order, so the gallery receives
            // them in insertion order.
            MatrixCursor cursor = new MatrixCursor(columns);
            // MediaLoader asks for DATA alone for photos and for DATA and DURATION for videos, so
            // a one-column query gets only each row's path.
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
        TestBackend.forgetFileProviderRoots();
        // media is static so the provider instance Robolectric creates can read it. It is cleared
        // so rows from one test do not leak into the next.
        media.clear();
        // Registered under the "media" authority that MediaStore's content URIs use, so
        // MediaLoader's queries land here.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File make(String name, String... args) {
        File file = new File(tmp.getRoot(), name);
        // The command is -y, the given arguments, then the output path. make("a.gif", "-t", "2")
        // runs -y -t 2 followed by a.gif in the temporary folder, overwriting any earlier file.
        String[] command = new String[args.length + 2];
        command[0] = "-y";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = file.getPath();
        // Runs synchronously, so the file is written by the time this returns.
        FFmpegKit.executeWithArguments(command);
        return file;
    }

    private static void idle() {
        // Runs every task already queued on the main looper; this is how posted UI work and
        // dialogs get processed in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View root, int id) {
        // Idling first lets pending layout and adapter binding finish so the view can be found.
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
        // The click goes to the label's parent, the clickable tool button. The search is depth
        // first and stops at the first match.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
            return ((View) view.getParent()).performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapLabel(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    /** Opens an animated pack as CreateActivity does. */
    private static PackManagerActivity openPack() {
        ContentValues pack = new ContentValues();
        // The identifier "777" also names the pack's sticker directory that awaitSticker reads
        // from.
        pack.put("identifier", "777");
        pack.put("name", "Cats");
        pack.put("publisher", "Me");
        // Stored as 1 so the database row, like the StickerPack below, marks the pack as animated.
        pack.put("animatedStickerPack", 1);
        long id = new StickerDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("packs", null, pack);
        // The extra carries the new row's id, so the screens that write stickers tie them to this
        // pack.
        return Robolectric.buildActivity(PackManagerActivity.class, new Intent().putExtra("stickerPack",
                new StickerPack(id, "777", "Cats", "Me", true, false, false, null, false))).setup().get();
    }

    /** Taps the add tile, takes the chooser's item and starts the screen it opens. */
    private static <T extends Activity> T add(PackManagerActivity pack, int item, Class<T> screen) throws Exception {
        RecyclerView grid = pack.findViewById(R.id.recycler_view);
        idle();
        // Adapter position 0 of the pack's grid is the add tile. The chooser items the tests use
        // are 0 for GIF, 1 for video and 2 for frames.
        tap(grid.findViewHolderForAdapterPosition(0).itemView, R.id.simple_drawee_view);
        choose(item);
        return open(pack, screen);
    }

    /** Starts the screen pack asked for (waiting, as some are asked for from a worker thread). */
    private static <T extends Activity> T open(Activity pack, Class<T> screen) throws Exception {
        ShadowActivity.IntentForResult sent = null;
        // Polls up to 100 times at 50 ms, about 5 s, for the activity the pack started for a
        // result.
        for (int i = 0; i < 100 && (sent = shadowOf(pack).getNextStartedActivityForResult()) == null; i++) Thread.sleep(50);
        // Fails unless the started intent names exactly the expected screen class.
        assertEquals(screen.getName(), sent.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, sent.intent).setup().get();
    }

    /** Hands the screen's result back to the pack. */
    private static void back(Activity pack, Activity screen) {
        // Replays what the screen set with setResult into the pack's onActivityResult, as the
        // system would after the screen finishes.
        shadowOf(pack).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Waits until the pack has count stickers rows; the last one's file. */
    private static File awaitSticker(PackManagerActivity pack, int count) throws Exception {
        SQLiteDatabase db = new StickerDatabaseHelper(pack).getReadableDatabase();
        // Polls up to 600 times at 100 ms, about a minute, idling the looper each time so results
        // posted from worker threads get handled.
        for (int i = 0; i < 600 && DatabaseUtils.queryNumEntries(db, "stickers") < count; i++) {
            Thread.sleep(100);
            idle();
        }
        try (Cursor rows = db.rawQuery("SELECT imagefile FROM stickers ORDER BY _id", null)) {
            // Exactly count rows are required, so an extra sticker fails the test just as a
            // missing one does.
            assertEquals(count, rows.getCount());
            rows.moveToLast();
            // The newest row by _id names the file inside the pack's directory.
            return new File(new StorageHelper(pack).getSubdirectoryPath("777"), rows.getString(0));
        }
    }

    /** Taps the gallery item at position and, for a GIF that is not square, the fit image. */
    private static void pick(GalleryActivity gallery, int position, int fitImage) {
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        idle();
        tap(grid.findViewHolderForAdapterPosition(position).itemView, R.id.image_view);
        // A fitImage of 0 means no fit dialog is expected, as for a square GIF or a video.
        if (fitImage != 0) tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fitImage);
    }

    /** A 512x512 animated WebP of at most 512,000 bytes; its frame count. */
    private static int assertSticker(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        String head = new String(b, 0, 16, "ISO-8859-1");
        // Bytes 4 to 7 hold the RIFF size and are masked out. The rest must read RIFF, then
        // WEBPVP8X, the extended header that animation needs.
        assertEquals("RIFF....WEBPVP8X", head.substring(0, 4) + "...." + head.substring(8));
        // Bit 1 of the VP8X flags byte is the animation flag.
        assertTrue("animated", (b[20] & 2) != 0);
        // The canvas width is stored minus one, little-endian, so bytes 0xFF and 0x01 give 1 + 255
        // + 256 = 512. Bytes 27 and 28 give the height the same way.
        assertEquals(512, 1 + (b[24] & 0xff) + ((b[25] & 0xff) << 8));
        assertEquals(512, 1 + (b[27] & 0xff) + ((b[28] & 0xff) << 8));
        // 512,000 bytes is the size limit every sticker must meet.
        assertTrue(b.length + " bytes", b.length <= 512000);
        // Counts ANMF chunks, one per frame. The -1 limit keeps trailing empty pieces, so
        // "aANMFbANMF" splits into 3 pieces and gives 2.
        return new String(b, "ISO-8859-1").split("ANMF", -1).length - 1;
    }

    @Test
    public void gifsBecomeStickersWithEitherFit() throws Exception {
        File square = make("square.gif", "-f", "lavfi", "-i", "testsrc=size=240x240:rate=10", "-t", "2");
        File wide = make("wide.gif", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-t", "2");
        media.add(new Object[]{wide.getPath(), 0L});
        media.add(new Object[]{tmp.getRoot() + "/photo.jpg", 0L});
        media.add(new Object[]{square.getPath(), 0L});
        PackManagerActivity pack = openPack();
        // Each case holds the gallery position, the fit button or 0, and the expected alpha of
        // pixel (256, 5) near the top edge. 320 x 180 fitted to 512 wide is 288 high, which leaves
        // 112-pixel bars, so row 5 is transparent.
        int[][] cases = {{1, 0, 255}, {0, R.id.normal_image, 0}, {0, R.id.center_crop_image, 255}};
        for (int n = 0; n < cases.length; n++) {
            GalleryActivity gallery = add(pack, 0, GalleryActivity.class);
            pick(gallery, cases[n][0], cases[n][1]);
            back(pack, gallery);
            // Each pass adds one sticker, so pass n waits for n + 1 rows.
            File sticker = awaitSticker(pack, n + 1);
            assertTrue(assertSticker(sticker) >= 2);
            // the fitted GIF is padded with transparent bars, the cropped one fills the square
            assertEquals(cases[n][2], Color.alpha(BitmapFactory.decodeFile(sticker.getPath()).getPixel(256, 5)));
        }
    }

    @Test
    public void trimmedVideoBecomesSticker() throws Exception {
        // noisy enough that the first pass is over 512,000 bytes and the size loop encodes again
        File video = make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-t", "8",
                "-vf", "noise=alls=25:allf=t", "-pix_fmt", "yuv420p");
        // Robolectric's retriever reports no metadata unless given some, so the 8 s duration is
        // registered for the clip's path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        // Listed first, so the clip is the second row the gallery receives and is picked at
        // position 1.
        media.add(new Object[]{"/sdcard/long.mp4", 61000L});
        media.add(new Object[]{video.getPath(), 8000L});
        PackManagerActivity pack = openPack();
        GalleryActivity gallery = add(pack, 1, GalleryActivity.class);
        pick(gallery, 1, 0);
        back(pack, gallery);
        VideoTrimmerActivity trimmer = open(pack, VideoTrimmerActivity.class);
        // The timeline's first child holds the trimmer's seek bars; child 3 is the end bar dragged
        // below.
        ViewGroup bars = (ViewGroup) ((ViewGroup) trimmer.findViewById(R.id.timeLine)).getChildAt(0);
        // dragging the end to 8 s pulls the start along to keep the range at 5 s
        ((SeekBar) bars.getChildAt(3)).setProgress(8000);
        // The crop menu item starts the export, whose result is then handed back to the pack.
        shadowOf(trimmer).clickMenuItem(R.id.action_crop);
        back(pack, trimmer);
        // 5 s at 12 fps
        assertEquals(60, assertSticker(awaitSticker(pack, 1)), 2);
    }

    @Test
    public void framesBecomeSticker() throws Exception {
        PackManagerActivity pack = openPack();
        NewCustomGifActivity maker = add(pack, 2, NewCustomGifActivity.class);
        RecyclerView strip = maker.findViewById(R.id.recycler_view);
        tap(strip.getChildAt(0), R.id.add_frame_iv);
        choose(2); // blank frame 1
        tap(strip.findViewHolderForAdapterPosition(1).itemView, R.id.add_frame_iv);
        choose(0); // copy of frame 1 as frame 2
        tap(strip.findViewHolderForAdapterPosition(2).itemView, R.id.add_frame_iv);
        choose(2); // blank frame 3
        tap(strip.findViewHolderForAdapterPosition(2).itemView, R.id.edit_iv);
        choose(1); // frame 2 in the editor
        StickerManagerActivity editor = open(maker, StickerManagerActivity.class);
        // Opens the text tool and then its add button, using the same label lookup that the tool
        // buttons need.
        tapLabel(editor.getWindow().getDecorView(), editor.getString(R.string.text));
        tapLabel(editor.getWindow().getDecorView(), editor.getString(R.string.add_text));
        View textDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) textDialog.findViewById(R.id.text_edit_text)).setText("Hi");
        tap(textDialog, R.id.done_button);
        // Saving writes the edited frame into the frames directory under the name the maker passed
        // as frameName.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        String frames = new StorageHelper(maker).getFramesDirectory();
        // The saved bytes are read before the result is handed back, so they can be compared with
        // frame_001 at the end.
        byte[] edited = Files.readAllBytes(new File(frames, editor.getIntent().getStringExtra("frameName")).toPath());
        back(maker, editor);
        tap(strip.findViewHolderForAdapterPosition(2).itemView, R.id.move_to_right_btn); // edited frame to 1
        tap(strip.findViewHolderForAdapterPosition(3).itemView, R.id.delete_iv);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) delete.findViewById(R.id.delete_option_rg)).check(R.id.this_frame_only_rb);
        // With this_frame_only checked, the positive button removes only the selected frame.
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(maker).clickMenuItem(R.id.action_save);
        // Waits up to 30 s, idling the looper, until the maker finishes after saving.
        for (int i = 0; i < 300 && !maker.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        back(pack, maker);
        assertTrue(assertSticker(awaitSticker(pack, 1)) >= 2);
        // The edited frame, now stored as frame_001, must match the bytes the editor saved, and
        // the deletion must leave no frame_003.
        assertArrayEquals(edited, Files.readAllBytes(new File(frames, "frame_001.png").toPath()));
        assertFalse(new File(frames, "frame_003.png").exists());
    }
}
