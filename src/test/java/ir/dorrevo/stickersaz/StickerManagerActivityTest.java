/*
 * Drives StickerManagerActivity under Robolectric with native graphics, as a user would. Each test
 * opens the editor through open() with launch extras and adds stickers through the image chooser,
 * text dialog, emoji grid or clipart list. It edits them with toolbar taps, seek-bar drags and
 * built touch events, then checks undo and redo order and what saving leaves in files, the
 * database and the activity result. The helpers share the activity and view fields that open()
 * sets, so open must come first. Most helpers idle the main looper afterwards so posted work
 * settles before the next assertion.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.xiaopo.flying.sticker.StickerView;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import sticker.DrawableSticker;
import sticker.Sticker;
import sticker.TextSticker;

/**
 * The editor opened with the extras PackManagerActivity (launchType 1, 2) and NewCustomGifActivity
 * (3) send, driven through its toolbar buttons, dialogs, tool icons and touches on the canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerManagerActivityTest {
    /**
     * storage resolves the app's folders, both for seeding the unpacked assets and for reading
     * back what the editor saves.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final StorageHelper storage = new StorageHelper(context);
    /**
     * Both fields stay null until open() runs, so every tap, click and touch helper needs a prior
     * open().
     */
    private StickerManagerActivity activity;
    private StickerView view;

    @Before
    public void setUp() throws IOException {
        // FileProvider keeps its roots in a static map that outlives a test. Each Robolectric test
        // gets a new data folder, so roots kept from an earlier test would point at an old path.
        TestBackend.forgetFileProviderRoots();
        // The permission is granted to the application before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MainActivity.extractStuffZip unpacks assets/stuff.zip into files/StickerSaz/stuff at start;
        // MainActivity does not compile yet, so its loop is repeated here.
        String stuff = storage.getSubdirectoryPath("stuff");
        // Entry names are appended straight to the folder path, so that path must already end with
        // a separator. Files are copied from the zip stream while it sits at their entry.
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("stuff.zip"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(stuff + e.getName());
                // Files.copy does not create parent folders, so a directory entry has to come
                // before the files inside it.
                if (e.isDirectory()) f.mkdirs();
                else Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so views are laid out
     * with real sizes before any touch math reads them. The component is set here, so callers pass
     * only extras.
     */
    private void open(Intent extras) {
        activity = Robolectric.buildActivity(StickerManagerActivity.class,
                extras.setClass(context, StickerManagerActivity.class)).setup().get();
        view = activity.findViewById(R.id.sticker_view);
    }

    /**
     * Pack id 7 and the folder name "mypack" are what the save assertions look for: the packId
     * column and the storage subdirectory.
     */
    private static StickerPack pack() {
        return new StickerPack(7, "mypack", "My pack", "me", false, false, false, null, false);
    }

    /**
     * Runs every task queued on the main looper, including network callbacks that TestBackend
     * routes there.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the toolbar button (or palette or font) whose label reads the given text. */
    private void tap(String label) {
        // Only the first match is used, and an empty search throws. A label is often a TextView
        // inside a clickable container, so whichever of the two holds a listener is clicked.
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.custom_toobar).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        idle();
    }

    private void tap(int label) {
        tap(activity.getString(label));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void undo() {
        click(R.id.undo_tool_icon);
    }

    private void redo() {
        click(R.id.redo_tool_icon);
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /** One touch event on the canvas (or another view) with a pointer at each x, y pair. */
    private static void touch(View target, int action, float... xy) {
        // xy holds x, y pairs, and integer division drops a trailing odd value. For example, four
        // floats give two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids are 0 to n-1, so each pointer's id equals its index.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta state, button state, device, edge flags, source and flags are
        // all 0, and the precisions are 1. The caller's action must already carry any pointer
        // index, as the rotation test encodes it.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void touch(int action, float... xy) {
        touch(view, action, xy);
    }

    /** Drags the seek bar of the open toolbar menu to the given fraction of its width. */
    private SeekBar slide(float fraction) {
        // Only the first SeekBar found under the toolbar is used. A down and up at the same spot
        // set the progress from that position. Padding keeps the progress from being exactly the
        // fraction of the maximum, so callers read getProgress() instead of working it out.
        ArrayList<SeekBar> bars = new ArrayList<>();
        find(activity.findViewById(R.id.custom_toobar), SeekBar.class, bars);
        SeekBar bar = bars.get(0);
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        return bar;
    }

    /**
     * Pre-order depth-first walk that also tests the root view itself.
     */
    @SuppressWarnings("unchecked")
    private static <T> void find(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Picks a picture of the given size and colour in the chooser the image button opens. */
    private void pickPicture(int size, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        pickPicture(b);
    }

    /**
     * The picture is written as a PNG in the cache folder. The image button starts a chooser
     * around an ACTION_PICK intent, and the test answers that request with the file's Uri as a
     * successful result.
     */
    private void pickPicture(Bitmap b) throws IOException {
        File picture = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(R.string.image);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
    }

    private void typeText(String text) {
        // Assumes the most recent dialog is the text entry dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_edit_text)).setText(text);
        dialog.findViewById(R.id.done_button).performClick();
        idle();
    }

    /**
     * Every saved sticker and frame is checked to be 512 by 512.
     */
    private Bitmap saved(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        assertEquals(512, b.getWidth());
        assertEquals(512, b.getHeight());
        return b;
    }

    /**
     * Opens background removal, picks its third option and confirms. The confirm must try to open
     * an activity that nothing handles, and end with the no-app toast.
     */
    @Test
    public void webViewDownloadWithNoAppForTheStoreLinkShowsAToast() throws Exception {
        open(new Intent().putExtra("launchType", 1).putExtra("stickerPack", pack()).putExtra("newStickerName", "5"));
        pickPicture(100, Color.RED);
        tap(R.string.bg_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity matches a started intent. That failure is the path under test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(context.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newStickerOfPictureTextEmojiAndClipartIsSavedInThePack() throws Exception {
        // The clipart list loads over the network, so the app is pointed at the local
        // BackendServer first.
        TestBackend.use(context);
        open(new Intent().putExtra("launchType", 1).putExtra("stickerPack", pack()).putExtra("newStickerName", "5"));

        pickPicture(1000, Color.RED);
        // sampled toward 400 px: 1000 -> 500
        assertEquals(500, view.getCurrentSticker().getWidth());

        tap(R.string.text);
        tap(R.string.add_text);
        // Whitespace-only text is turned down with a toast and the dialog stays open, so the next
        // typeText reuses the same dialog.
        typeText("  ");
        assertEquals(activity.getString(R.string.add_some_text), ShadowToast.getTextOfLatestToast());
        typeText("Salam");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TextSticker text = (TextSticker) view.getCurrentSticker();
        assertEquals("Salam", text.getText());
        assertEquals(Color.BLACK, text.getTextColor());
        // Back leaves the text submenu for the root toolbar, where the emoji button is found.
        back();

        tap(R.string.emoji);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.emoji_grid_view);
        // Six emoji come from the unpacked assets. The fifth cell must load the file at twemoji
        // path "2764", compared at one pixel.
        assertEquals(6, grid.getCount());
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        idle();
        Bitmap emoji = ((BitmapDrawable) view.getCurrentSticker().getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeFile(storage.getTwemojiPath("2764")).getPixel(36, 36), emoji.getPixel(36, 36));

        // an error reply closes the clipart dialog with a message
        TestBackend.useErrorStatus(context);
        tap(R.string.clipart);
        Dialog failed = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && failed.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(failed.isShowing());
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // Restores the working address for the successful clipart load.
        TestBackend.use(context);

        tap(R.string.clipart);
        Dialog cliparts = ShadowDialog.getLatestDialog();
        RecyclerView recycler = cliparts.findViewById(R.id.recycler_view);
        // Waits up to 10 s until both cells exist and the second cell's image has a click
        // listener. The test takes that listener as the sign its image has arrived.
        for (int i = 0; i < 200 && (recycler.getChildCount() < 2
                || !recycler.getChildAt(1).findViewById(R.id.image_view).hasOnClickListeners()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(2, recycler.getAdapter().getItemCount());
        // a cell bound to the circle and then, before it arrives, to the diamond keeps the diamond
        RecyclerView.Adapter cells = recycler.getAdapter();
        // Two extra holders are created and bound outside the recycler's own layout. The first is
        // waited on until position 1 has loaded. The second is bound to 0 and then at once to 1,
        // so a late reply for position 0 must not replace the diamond.
        Glide.tearDown();
        RecyclerView.ViewHolder loaded = cells.createViewHolder(recycler, 0), cell = cells.createViewHolder(recycler, 0);
        cells.bindViewHolder(loaded, 1);
        for (int i = 0; i < 200 && !loaded.itemView.findViewById(R.id.image_view).hasOnClickListeners(); i++) {
            Thread.sleep(50);
            idle();
        }
        cells.bindViewHolder(cell, 0);
        cells.bindViewHolder(cell, 1);
        // A fixed wait of 20 rounds of 50 ms gives any late position-0 reply time to arrive before
        // the click.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        cell.itemView.findViewById(R.id.image_view).performClick();
        idle();
        assertFalse(cliparts.isShowing());
        Bitmap diamond = ((BitmapDrawable) view.getCurrentSticker().getDrawable()).getBitmap();
        assertEquals(Color.rgb(156, 39, 176), diamond.getPixel(32, 32));
        // Four stickers: picture, text, emoji and clipart.
        assertEquals(4, view.getStickerCount());

        // files that cannot be written: no result, the editor stays open with a message
        File blocked = new File(storage.getSubdirectoryPath("mypack"), "5.webp");
        blocked.mkdirs();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // Removing the empty directory lets the second save write the file.
        blocked.delete();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is read back if the result carries no insertId.
        long id = shadowOf(activity).getResultIntent().getLongExtra("insertId", -1);
        String folder = storage.getSubdirectoryPath("mypack");
        Bitmap webp = saved(folder + "5.webp");
        // The corner pixel is transparent because the 500 px picture does not fill the 512 canvas.
        assertEquals(0, Color.alpha(webp.getPixel(2, 2)));
        assertEquals(Color.RED, saved(folder + "tg/5.png").getPixel(160, 160));
        // The new row must belong to pack 7 and name the saved webp.
        try (Cursor c = new StickerDatabaseHelper(context).getReadableDatabase()
                .rawQuery("SELECT packId, imagefile FROM stickers WHERE _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals(7, c.getLong(0));
            assertEquals("5.webp", c.getString(1));
        }
    }

    @Test
    public void dragZoomAndTwoFingerRotationAreUndoneAndRedoneAndTheFrameIsSaved() throws IOException {
        // launchType 3 edits a frame. The frame name decides the file written in the frames
        // folder.
        open(new Intent().putExtra("launchType", 3).putExtra("frameName", "frame_02.png"));
        pickPicture(100, Color.BLUE);
        Sticker sticker = view.getCurrentSticker();
        // Copies are taken because the sticker's matrix changes in place.
        Matrix placed = new Matrix(sticker.getMatrix());
        // The width is used for both axes, so the view is taken to be square. The new picture is
        // placed with its centre at (c, c).
        float c = view.getWidth() / 2f;

        touch(MotionEvent.ACTION_DOWN, c, c);
        touch(MotionEvent.ACTION_MOVE, c + 20, c);
        touch(MotionEvent.ACTION_UP, c + 20, c);
        // (50, 50) is the centre of the 100 px picture in its own coordinates. Mapped after the
        // drag, it lands at c + 20.
        float[] p = {50, 50};
        sticker.getMatrix().mapPoints(p);
        assertEquals(c + 20, p[0], 0.5);
        Matrix dragged = new Matrix(sticker.getMatrix());

        // the zoom icon sits on the right bottom corner: pulled twice as far from the centre
        float[] corner = {100, 100};
        sticker.getMatrix().mapPoints(corner);
        touch(MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(MotionEvent.ACTION_MOVE, 2 * corner[0] - p[0], 2 * corner[1] - p[1]);
        touch(MotionEvent.ACTION_UP, 2 * corner[0] - p[0], 2 * corner[1] - p[1]);
        assertEquals(2 * placed.mapRadius(50), sticker.getMatrix().mapRadius(50), 0.5);

        // The second pointer starts 30 px right of the first and moves to 30 px below it. The line
        // between the fingers turns from 0° to 90°, and the sticker turns with it.
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0], p[1], p[0] + 30, p[1]);
        touch(MotionEvent.ACTION_MOVE, p[0], p[1], p[0], p[1] + 30);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0], p[1], p[0], p[1] + 30);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        float[] v = new float[9];
        sticker.getMatrix().getValues(v);
        // atan2 of the y skew and x scale gives the matrix's rotation angle.
        assertEquals(90, Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])), 0.5);
        Matrix turned = new Matrix(sticker.getMatrix());

        // Three undos reverse rotation, zoom and drag, in that order, back to the placed matrix.
        // Redo then replays drag first.
        undo();
        undo();
        undo();
        assertEquals(placed, sticker.getMatrix());
        redo();
        assertEquals(dragged, sticker.getMatrix());
        redo();
        redo();
        assertEquals(turned, sticker.getMatrix());

        // locked: no drag
        click(R.id.lock_tool_icon);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, p[0] - 40, p[1]);
        touch(MotionEvent.ACTION_UP, p[0] - 40, p[1]);
        assertEquals(turned, sticker.getMatrix());

        // Back at the root menu offers to save
        back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the save dialog that Back opened at the root menu writes the frame and
        // finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap frame = saved(new File(storage.getFramesDirectory(), "frame_02.png").getPath());
        // The blue picture covers the centre of the saved 512 px frame.
        assertEquals(Color.BLUE, frame.getPixel(256, 256));
    }

    private float[] values(Sticker sticker) {
        float[] v = new float[9];
        sticker.getMatrix().getValues(v);
        return v;
    }

    /** Taps the swatch of the given colour in the open palette. */
    private void tapColour(int color) {
        // Clicks the first view whose background is a ColorDrawable of exactly that colour. If
        // none matches, nothing happens and the next assertion fails.
        ArrayList<View> views = new ArrayList<>();
        find(activity.findViewById(R.id.custom_toobar), View.class, views);
        for (View v : views)
            if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == color) {
                v.performClick();
                return;
            }
    }

    @Test
    public void flipsLayerAndOpacityAreUndoneInTurnAndRemoveAllEmptiesTheCanvas() throws IOException {
        open(new Intent().putExtra("launchType", 3).putExtra("frameName", "f.png"));
        pickPicture(100, Color.RED);
        // The blue picture is added last, so it starts on top at index 1.
        pickPicture(100, Color.BLUE);
        Sticker blue = view.getCurrentSticker();

        tap(R.string.alignment);
        tap(R.string.flip_horizontally);
        assertTrue(values(blue)[Matrix.MSCALE_X] < 0);
        tap(R.string.flip_vertically);
        assertTrue(values(blue)[Matrix.MSCALE_Y] < 0);
        tap(R.string.send_backward);
        assertEquals(0, view.getStickerIndex(blue));
        // Blue is already at index 0, so this second send backward adds no undo step. Six undos
        // reach back through opacity, send, bring, send, vertical flip and horizontal flip. An
        // extra step here would leave the last undo short of the horizontal flip.
        tap(R.string.send_backward);
        tap(R.string.bring_forward);
        tap(R.string.send_backward);
        back();
        tap(R.string.opacity);
        // The sticker's alpha equals the bar's progress, so the bar runs in alpha's 0–255 range.
        int alpha = slide(0.5f).getProgress();
        assertTrue(alpha > 0 && alpha < 255);
        assertEquals(alpha, blue.getAlpha());

        undo();
        assertEquals(255, blue.getAlpha());
        undo();
        assertEquals(1, view.getStickerIndex(blue));
        undo();
        assertEquals(0, view.getStickerIndex(blue));
        undo();
        assertEquals(1, view.getStickerIndex(blue));
        undo();
        assertTrue(values(blue)[Matrix.MSCALE_Y] > 0);
        undo();
        assertTrue(values(blue)[Matrix.MSCALE_X] > 0);

        // Confirming the delete dialog removes both stickers, not just the selected one.
        click(R.id.delete_tool_icon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, view.getStickerCount());
    }

    @Test
    public void textPropertiesAreSetFromTheTextMenuUndoneAndCopied() throws IOException {
        open(new Intent().putExtra("launchType", 3).putExtra("frameName", "f.png"));
        pickPicture(100, Color.RED);
        tap(R.string.text);
        tap(R.string.add_text);
        typeText("Salam");
        TextSticker text = (TextSticker) view.getCurrentSticker();
        // Defaults are kept so the undos at the end can be checked against them.
        float size = text.getTextSize();
        Typeface typeface = text.getTypeface();

        tap(R.string.text_font);
        ArrayList<View> vazir = new ArrayList<>();
        // The font's TextView is looked up first so its typeface can be compared with the one the
        // sticker gets.
        activity.findViewById(R.id.custom_toobar).findViewsWithText(vazir, "وزیر", View.FIND_VIEWS_WITH_TEXT);
        tap("وزیر");
        assertEquals(((TextView) vazir.get(0)).getTypeface(), text.getTypeface());
        back();
        tap(R.string.text_color);
        tapColour(0xFFF44336);
        assertEquals(0xFFF44336, text.getTextColor());
        back();
        tap(R.string.text_stroke);
        // Stroke width takes the bar's progress as is.
        assertEquals(slide(0.5f).getProgress(), text.getStrokeWidth(), 0);
        back();
        tap(R.string.text_stroke_color);
        tapColour(0xFF2196F3);
        assertEquals(0xFF2196F3, text.getStrokeColor());
        back();
        tap(R.string.text_stroke_opacity);
        int strokeAlpha = slide(0.3f).getProgress();
        assertEquals(strokeAlpha, text.getStrokeAlpha());
        // the picture above the text band gets picked while the stroke menu is open
        float c = view.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, c, c * 0.55f);
        touch(MotionEvent.ACTION_UP, c, c * 0.55f);
        assertTrue(view.getCurrentSticker() instanceof DrawableSticker);
        touch(MotionEvent.ACTION_DOWN, c, c);
        touch(MotionEvent.ACTION_UP, c, c);
        assertEquals(text, view.getCurrentSticker());
        // Each size increment adds 3 to the text size.
        tap(R.string.text_size_increment);
        assertEquals(size + 3, text.getTextSize(), 0.01);
        tap(R.string.edit_text);
        assertEquals("Salam", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_edit_text)).getText().toString());
        typeText("Salam!");
        assertEquals("Salam!", text.getText());

        // The copy is a new sticker that becomes current and carries text, colour, size, stroke
        // alpha and matrix.
        click(R.id.copy_tool_icon);
        TextSticker copy = (TextSticker) view.getCurrentSticker();
        assertNotEquals(text, copy);
        assertEquals("Salam!", copy.getText());
        assertEquals(0xFFF44336, copy.getTextColor());
        assertEquals(size + 3, copy.getTextSize(), 0.01);
        assertEquals(strokeAlpha, copy.getStrokeAlpha());
        assertEquals(text.getMatrix(), copy.getMatrix());

        // Eight undos reverse copy, edit, size, stroke opacity, stroke colour, stroke width, text
        // colour and font. The picture and the first text remain, with the defaults as first
        // typed.
        for (int i = 0; i < 8; i++) undo();
        assertEquals(2, view.getStickerCount());
        assertEquals("Salam", text.getText());
        assertEquals(size, text.getTextSize(), 0.01);
        assertEquals(255, text.getStrokeAlpha());
        assertEquals(Color.WHITE, text.getStrokeColor());
        assertEquals(0, text.getStrokeWidth(), 0);
        assertEquals(Color.BLACK, text.getTextColor());
        assertEquals(typeface, text.getTypeface());
    }

    @Test
    public void editedStickerOverwritesItsFilesAndLeavesTelegram() throws IOException {
        String folder = storage.getSubdirectoryPath("mypack");
        // An existing 512 px webp and a row flagged as added to Telegram, which the edit must
        // clear.
        TestBackend.image(new File(folder, "3.webp"), 512, Bitmap.CompressFormat.WEBP);
        ContentValues row = new ContentValues();
        row.put("packId", 7);
        row.put("imagefile", "3.webp");
        row.put("isAddedToTelegram", 1);
        SQLiteDatabase db = new StickerDatabaseHelper(context).getWritableDatabase();
        long id = db.insert("stickers", null, row);
        // Fully qualified because sticker.Sticker is also imported.
        ir.dorrevo.stickersaz.Sticker model = new ir.dorrevo.stickersaz.Sticker(id, "3.webp", new ArrayList<>(), "", true, false);
        open(new Intent().putExtra("launchType", 2).putExtra("stickerName", "3.webp").putExtra("stickerId", id)
                .putExtra("isAddedToTelegram", true).putExtra("sticker", model).putExtra("stickerPack", pack()));
        // An existing sticker opens at its own 512 px width.
        assertEquals(512, view.getCurrentSticker().getWidth());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Editing writes no new row, so insertId comes back as -1.
        assertEquals(-1, shadowOf(activity).getResultIntent().getLongExtra("insertId", 0));
        Bitmap webp = saved(folder + "3.webp");
        // The corner comes out transparent even though the source image is fully opaque, while the
        // centre stays opaque.
        assertEquals(0, Color.alpha(webp.getPixel(2, 2)));
        assertEquals(255, Color.alpha(webp.getPixel(256, 256)));
        saved(folder + "tg/3.png");
        // Saving an edit resets isAddedToTelegram to 0.
        try (Cursor c = db.rawQuery("SELECT isAddedToTelegram FROM stickers WHERE _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void grainyPictureFillingTheCanvasIsSavedAtTheLowestQuality() throws IOException {
        open(new Intent().putExtra("launchType", 1).putExtra("stickerPack", pack()).putExtra("newStickerName", "6"));
        // A fixed seed gives the same opaque noise every run. OR-ing in 0xff000000 makes every
        // pixel fully opaque.
        int[] grain = new Random(1).ints(800 * 800).map(c -> c | 0xff000000).toArray();
        pickPicture(Bitmap.createBitmap(grain, 800, 800, Bitmap.Config.ARGB_8888));
        float c = view.getWidth() / 2f;
        // Scaling by 2.2 around the canvas centre makes the 800 px picture cover the whole canvas.
        view.getCurrentSticker().getMatrix().postScale(2.2f, 2.2f, c, c);

        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String folder = storage.getSubdirectoryPath("mypack");
        // Noise barely compresses, so the Telegram PNG is at least 512,000 bytes. The webp still
        // has to be saved at 512 by 512.
        assertTrue(new File(folder + "tg/6.png").length() >= 512 * 1000);
        saved(folder + "6.webp");
    }
}
