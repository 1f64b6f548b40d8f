package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private Controller app;
    private StorageHelper storage;

    @Before
    public void setUp() throws Exception {
        app = (Controller) RuntimeEnvironment.getApplication();
        storage = new StorageHelper(app);
        TestBackend.use(app);
        TestBackend.forgetFileProviderRoots();
    }

    /** Starts MainActivity with the intent as Android would, past the 500 ms the incoming-intent handlers wait. */
    private MainActivity start(Intent intent) {
        // A null intent starts the activity as a plain launch with no shared file or link.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idleFor moves the looper clock forward, so delayed posts up to 600 ms ahead run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms real sleep plus 50 ms of looper time, about five seconds
        // in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A pack of three stickers as the editor leaves it, shared with PackManagerActivity's share button. */
    private Uri sharedPack() throws Exception {
        // Granted first, since the pack files are written to storage below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SQLiteDatabase db = new StickerDatabaseHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("identifier", "mine");
        values.put("name", "My pack");
        values.put("publisher", "Me");
        // The new pack's row id, stored in each sticker row's packId and passed to the editor's
        // StickerPack.
        long id = db.insert("packs", null, values);
        for (int i = 1; i <= 3; i++) {
            // Each sticker gets an image file written through TestBackend.image, so the share flow
            // has images to pack.
            TestBackend.image(new File(storage.getSubdirectoryPath("mine"), i + ".webp"), 512, Bitmap.CompressFormat.WEBP);
            values = new ContentValues();
            values.put("packId", id);
            values.put("imagefile", i + ".webp");
            db.insert("stickers", null, values);
        }
        // Closed before the editor opens the database itself.
        db.close();
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ShareActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), whatsApp);
        Intent edit = new Intent(app, PackManagerActivity.class)
                .putExtra("stickerPack", new StickerPack(id, "mine", "My pack", "Me", false, false, false, null, false));
        PackManagerActivity manager = Robolectric.buildActivity(PackManagerActivity.class, edit).setup().get();
        // The send button shows a fragment; its share icon starts the share once the file is
        // ready.
        manager.findViewById(R.id.send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        manager.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.share_iv).performClick();
        waitFor(() -> shadowOf(manager).peekNextStartedActivity() != null);
        // The started intent carries the share intent in EXTRA_INTENT; that intent's first
        // EXTRA_STREAM Uri is the pack file.
        Intent share = shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    }

    @Test
    public void launcherStartsHomeAsksForStorageUnpacksStuffAndFetchesPrefs() throws Exception {
        // The launcher intent for the app's own package, as the home screen sends it.
        MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertTrue(activity.findViewById(R.id.home_btn).isActivated());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ExploreFragment);
        // The storage permission explanation dialog is shown on first start.
        assertEquals(app.getString(R.string.write_external_storage_permission_description),
                message((AlertDialog) ShadowDialog.getLatestDialog()));
        // A file from the unpacked stuff folder having content shows the unpacking finished.
        waitFor(() -> new File(storage.getSubdirectoryPath("stuff"), "twemoji/1f60d.png").length() > 0);
        waitFor(() -> new SettingsStore(app).isTelegramStickerCreateEnabled()); // prefs.json: true; default false
    }

    @Test
    public void bottomBarSwapsTheTabAndMarksItActiveAndCreateOpensCreateActivity() {
        MainActivity activity = start(null);
        // Parallel arrays: buttons[i] must show tabs[i]. Home comes last, so the loop ends back on
        // the starting tab.
        int[] buttons = {R.id.search_btn, R.id.favorite_btn, R.id.user_btn, R.id.home_btn};
        Class<?>[] tabs = {SearchFragment.class, FavoritePacksFragment.class, UserFragment.class, ExploreFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
            assertEquals(tabs[i], shown.getClass());
            // Exactly one button, the one just clicked, is activated.
            for (int b : buttons) assertEquals(b == buttons[i], activity.findViewById(b).isActivated());
        }
        activity.findViewById(R.id.create_btn).performClick();
        assertEquals(CreateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsTheExitDialogDeclineStaysRateOpensTheStoreConfirmFinishes() {
        MainActivity activity = start(null);
        // Negative and neutral leave the activity running and only positive finishes it; positive
        // comes last so the earlier answers are checked on a running activity.
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int answer : answers) {
            activity.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.exit_msg), message(dialog));
            dialog.getButton(answer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE, activity.isFinishing());
        }
        // Only the neutral answer started an activity, so the next started one is the store page
        // for this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void sharedPackFileIsImportedOnceAndABadFileShowsTheErrorDialog() throws Exception {
        Uri shared = sharedPack();
        // The type comes from the content resolver, as a file manager opening the shared Uri would
        // set it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, app.getContentResolver().getType(shared));
        // The manifest routes this view intent to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        MainActivity activity = start(view);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the import runs on a worker thread
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadedPackDetailsActivity.class.getName(), details.getComponent().getClassName());
        // importedPack tells the details screen the pack came from a shared file.
        assertTrue(details.getBooleanExtra("importedPack", false));
        StickerPack pack = details.getParcelableExtra("stickerPack");
        // The imported sticker files are copied into the new pack's own subdirectory.
        assertTrue(new File(storage.getSubdirectoryPath(pack.identifier), pack.getStickers().get(0).fileName).isFile());
        StickerDatabaseHelper db = new StickerDatabaseHelper(app);
        // The database write can finish after the details screen starts, so it is polled: the join
        // gives one row per sticker of this identifier with is_download 1, 3 for this pack.
        waitFor(() -> {
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM packs JOIN stickers"
                    + " ON stickers.packId = packs._id WHERE identifier = ? AND is_download = 1", new String[]{pack.identifier})) {
                return c.moveToFirst() && c.getInt(0) == pack.getStickers().size();
            }
        });
        db.close();

        // Opening the same file again is caught as a pack already added.
        activity = start(view);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.this_pack_added_already), message((AlertDialog) ShadowDialog.getLatestDialog()));

        File bad = new File(app.getCacheDir(), "bad.stickersaz");
        // Text that is not a zip archive makes the import fail.
        Files.writeString(bad.toPath(), "not a zip");
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.importing_shared_pack_error), message((AlertDialog) ShadowDialog.getLatestDialog()));
        // A failed import starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deepLinkOpensThePackDetails() throws Exception {
        String json = "{\"identifier\":\"pack03\",\"name\":\"Pack 3\",\"publisher\":\"Publisher 3\"}";
        // NO_WRAP keeps line breaks out of the encoded text, so the whole payload forms the Uri's
        // host.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stickersaz://"
                + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP)));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // MainActivity turns a valid link into a PackDetailsActivity intent carrying the decoded
        // pack.
        Intent details = shadowOf(start(link)).getNextStartedActivity();

        assertEquals(PackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Pack 3", ((StickerPack) details.getParcelableExtra("stickerPack")).name);
    }

    @Test
    public void deepLinkThatIsNotAPackShowsTheErrorToast() throws Exception {
        // not JSON, not Base64, JSON whose name is no text
        for (String payload : new String[]{"bm90IGpzb24", "not*base64", "eyJuYW1lIjp7fX0="}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stickersaz://" + payload));
            // Even a bad payload is passed on; PackDetailsActivity rejects it, finishing at once
            // with the unknown_error toast.
            Intent details = shadowOf(start(link)).getNextStartedActivity();

            PackDetailsActivity activity = Robolectric.buildActivity(PackDetailsActivity.class, details).setup().get();

            assertTrue(activity.isFinishing());
            assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void rateWithNoAppForTheStoreLinkShowsAToast() {
        MainActivity activity = start(null);
        // With checkActivities on, Robolectric makes startActivity throw when nothing resolves the
        // intent, as on a device with no app for the link.
        shadowOf(app).checkActivities(true);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedPackIsReadWhileTheProgressDialogShows() throws Exception {
        byte[] zip;
        // The pack file as the share flow wrote it, read fully into memory.
        try (InputStream in = app.getContentResolver().openInputStream(sharedPack())) {
            zip = in.readAllBytes();
        }
        // A pipe stands for a large file: the import reads it only as it is written.
        File slow = new File(app.getCacheDir(), "slow.stickersaz");
        // mkfifo must exit with 0, so the test needs a system with that command.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        CountDownLatch shown = new CountDownLatch(1);
        // The writer waits for the latch (at most 5 s) so no bytes arrive before the progress
        // dialog is checked; writing to a FIFO blocks until the import opens it for reading.
        Thread writer = new Thread(() -> {
            try {
                shown.await(5, TimeUnit.SECONDS);
                Files.write(slow.toPath(), zip);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread so a stuck write cannot keep the JVM alive after the test.
        writer.setDaemon(true);
        writer.start();

        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(slow)));
        // The dialog is up while the pipe is still empty, so the import is reading rather than
        // done.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Only now may the writer send the bytes.
        shown.countDown();
        // The import ends by starting the details screen and closing the dialog.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
