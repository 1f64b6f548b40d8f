/*
 * Drives the pack list (CreateActivity) and the pack screen (PackManagerActivity) under
 * Robolectric, then checks database rows, files on disk and the intents the screens start. The
 * database comes from StickerDatabaseHelper and the folders from StorageHelper. Fixture helpers
 * write pack and sticker rows straight into that database and images into the pack folder and its
 * tg subfolder, so each test starts from the state the screens read. Work that finishes off the
 * main thread is awaited with until, which polls and drains the main looper. Telegram tests also
 * call the TestBackend server over HTTP through post to create or read sets.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The pack jobs, from the pack list (CreateActivity) and the pack screen (PackManagerActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackMakingTest {
    /**
     * app is the Robolectric application. The screens write files where storage points, since the
     * asserts below find them there, so paths built with storage match theirs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StorageHelper storage = new StorageHelper(app);
    /**
     * Opened fresh in setUp for every test. The fixtures insert rows through it, and count reads
     * them back.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        TestBackend.forgetFileProviderRoots();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        db = new StickerDatabaseHelper(app).getWritableDatabase();
    }

    /**
     * Polls at most 750 times with a 20 ms sleep, so it waits up to 750 × 20 = 15 000 ms. Each
     * round idles the main looper so callbacks that background work posts back actually run. The
     * final assert fails the test if the condition never became true.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once without idling the looper.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * id 0 means click the whole row; any other id clicks that child view inside the row. The
     * position must fall inside the laid-out area, or the view holder is null and the click
     * throws.
     */
    private static void click(RecyclerView list, int position, int id) {
        // A RecyclerView binds no view holders until it is measured and laid out. These fixed
        // 480×1600 bounds make findViewHolderForAdapterPosition return real rows instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? item : item.findViewById(id)).performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T dialog() {
        return (T) ShadowDialog.getLatestDialog();
    }

    /**
     * Expects a query whose first row and first column hold one number, such as SELECT COUNT(*),
     * which always yields exactly one row.
     */
    private long count(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** A pack row with n stickers as the editor writes them (webp in the folder, PNG in tg/). */
    private StickerPack pack(int n) throws Exception {
        String identifier = String.valueOf(System.nanoTime());
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("name", "Cats");
        values.put("publisher", "Me");
        // The new row id is both the pack's id and the packId of its stickers, which is what the
        // count queries filter on.
        long id = db.insert("packs", null, values);
        for (int i = 1; i <= n; i++) {
            String name = String.format("%02d_%s", i, identifier);
            TestBackend.image(new File(storage.getSubdirectoryPath(identifier), name + ".webp"), 512, Bitmap.CompressFormat.WEBP);
            TestBackend.image(new File(storage.getSubdirectoryPath(identifier + "/tg"), name + ".png"), 512, Bitmap.CompressFormat.PNG);
            values = new ContentValues();
            values.put("packId", id);
            values.put("imagefile", name + ".webp");
            db.insert("stickers", null, values);
        }
        return new StickerPack(id, identifier, "Cats", "Me", false, false, false, null, false);
    }

    /**
     * The pack goes in the stickerPack extra, and setup runs create, start and resume before the
     * activity is returned.
     */
    private PackManagerActivity open(StickerPack pack) {
        Intent intent = new Intent(app, PackManagerActivity.class).putExtra("stickerPack", pack);
        return Robolectric.buildActivity(PackManagerActivity.class, intent).setup().get();
    }

    /** Opens the actions sheet and taps one of its buttons. */
    private static void action(PackManagerActivity activity, int id) {
        activity.findViewById(R.id.send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View button = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createStaticAndAnimatedPacks() {
        CreateActivity activity = Robolectric.buildActivity(CreateActivity.class).setup().get();
        for (int type : new int[]{R.id.static_pack_rb, R.id.animated_pack_rb}) {
            activity.findViewById(R.id.new_pack_btn).performClick();
            AlertDialog dialog = dialog();
            ((TextView) dialog.findViewById(R.id.name_edit_text)).setText(type == R.id.static_pack_rb ? "Still" : "Moving");
            ((TextView) dialog.findViewById(R.id.publisher_edit_text)).setText("Me");
            dialog.findViewById(type).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals(1, count("SELECT COUNT(*) FROM packs WHERE name = 'Still' AND animatedStickerPack = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM packs WHERE name = 'Moving' AND animatedStickerPack = 1"));
        RecyclerView list = activity.findViewById(R.id.packs_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 opens the animated pack, the one created last, so the list shows the newest
        // pack first.
        click(list, 0, 0);
        StickerPack opened = shadowOf(activity).getNextStartedActivity().getParcelableExtra("stickerPack");
        assertTrue(opened.animatedStickerPack);
        assertTrue(new File(storage.getSubdirectoryPath(opened.identifier)).isDirectory());
    }

    @Test
    public void addCopySetIconAndRemoveStickers() throws Exception {
        StickerPack pack = pack(0);
        PackManagerActivity activity = open(pack);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < 2; i++) {
            // Saving in the editor with its default content gives a result code and intent.
            // receiveResult hands them to the pack screen as a real return would.
            click(grid, 0, 0);
            ShadowActivity.IntentForResult editorIntent = shadowOf(activity).getNextStartedActivityForResult();
            StickerManagerActivity editor = Robolectric.buildActivity(StickerManagerActivity.class, editorIntent.intent).setup().get();
            shadowOf(editor).clickMenuItem(R.id.action_save);
            shadowOf(activity).receiveResult(editorIntent.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
        String dir = storage.getSubdirectoryPath(pack.identifier);
        assertEquals(512, BitmapFactory.decodeFile(dir + "02_" + pack.identifier + ".webp").getWidth());
        assertEquals(3, grid.getAdapter().getItemCount());

        // Position 1 is sticker 01. Its copy takes the next free number, 03, and writes a tg PNG
        // as well as the webp.
        click(grid, 1, 0);
        dialog().findViewById(R.id.copy_icon).performClick();
        assertTrue(new File(dir + "tg/03_" + pack.identifier + ".png").exists());
        // Position 3 is the copy. The tray image is written off the main thread, hence until, and
        // it comes out 96 px wide although the sticker is 512 px.
        click(grid, 3, 0);
        dialog().findViewById(R.id.set_icon).performClick();
        until(() -> new File(dir + "tray_image.png").exists());
        assertEquals(96, BitmapFactory.decodeFile(dir + "tray_image.png").getWidth());

        // Position 2 is sticker 02. Removal deletes its webp, its tg PNG and its row. until is
        // needed because the grid shrinks from 4 items to 3 only after background work.
        click(grid, 2, 0);
        dialog().findViewById(R.id.remove_icon).performClick();
        PackMakingTest.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> grid.getAdapter().getItemCount() == 3);
        assertFalse(new File(dir + "02_" + pack.identifier + ".webp").exists());
        assertFalse(new File(dir + "tg/02_" + pack.identifier + ".png").exists());
        assertEquals(2, count("SELECT COUNT(*) FROM stickers WHERE packId = ?", String.valueOf(pack.id)));
    }

    @Test
    public void removeStickerTheTelegramSetRefuses() throws Exception {
        TestBackend.use(app);
        StickerPack pack = pack(2);
        ContentValues values = new ContentValues();
        values.put("isAddedToTelegram", 1);
        db.update("stickers", values, "packId = ?", new String[]{String.valueOf(pack.id)});
        // The stand-in holds no such set, so its delete answers ok and result false.
        PackManagerActivity activity = open(pack);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        click(grid, 1, 0);
        dialog().findViewById(R.id.remove_icon).performClick();
        PackMakingTest.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the most recently shown dialog is closed before checking that nothing was
        // removed.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, count("SELECT COUNT(*) FROM stickers WHERE packId = ?", String.valueOf(pack.id)));
        // 3 = the editor item plus the two stickers that are still there.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertTrue(new File(storage.getSubdirectoryPath(pack.identifier), "01_" + pack.identifier + ".webp").exists());
        assertEquals(app.getString(R.string.error_occurred_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trayWhosePngIsOver50KbIsStillSaved() throws Exception {
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // i % 200 is the column and i / 200 the row, e.g. i = 201 → (1, 1), so every pixel is set
        // exactly once.
        for (int i = 0; i < 200 * 200; i++) noise.setPixel(i % 200, i / 200, random.nextInt());
        storage.saveTrayImage(noise, "noisy");
        assertTrue(new File(storage.getSubdirectoryPath("noisy"), "tray_image.png").length() > 50 * 1024);
    }

    @Test
    public void renamePack() throws Exception {
        StickerPack pack = pack(1);
        PackManagerActivity activity = open(pack);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        AlertDialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.name_edit_text)).setText("Dogs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Dogs", activity.getTitle().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM packs WHERE _id = ? AND name = 'Dogs'", String.valueOf(pack.id)));
        activity.onBackPressed();
        assertEquals("Dogs", shadowOf(activity).getResultIntent().<StickerPack>getParcelableExtra("editedStickerPack").name);
    }

    @Test
    public void sharePackFile() throws Exception {
        StickerPack pack = pack(3);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.whatsapp";
        target.activityInfo.name = "com.whatsapp.ShareActivity";
        // Robolectric's package manager resolves no intents by default. Without this entry,
        // ACTION_SEND has no target and the share never starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), target);
        PackManagerActivity activity = open(pack);
        action(activity, R.id.share_iv);
        String dir = storage.getSubdirectoryPath(pack.identifier);
        // The fixture writes no tray image, so its appearance shows that the share work generated
        // one. The one-second idle then lets delayed main-thread work start the share activity.
        until(() -> new File(dir + "tray_image.png").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The started activity carries the real share intent inside EXTRA_INTENT, and that inner
        // intent is aimed at the registered target's package.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        Uri file = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("ir.dorrevo.stickersaz.provider", file.getAuthority());
        List<String> names = new ArrayList<>();
        // Reads the zip back through the content resolver, as a receiving app would. Names are
        // sorted because entry order in the zip is not part of what is checked.
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        Collections.sort(names);
        String id = pack.identifier;
        assertEquals(Arrays.asList("01_" + id + ".webp", "02_" + id + ".webp", "03_" + id + ".webp", "contents.json", "tray_image.png"), names);
    }

    @Test
    public void addToStickerApp() throws Exception {
        StickerPack pack = pack(3);
        PackManagerActivity activity = open(pack);
        action(activity, R.id.add_to_whatsapp_iv);
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", enable.intent.getAction());
        Uri provider = Uri.parse("content://" + enable.intent.getStringExtra("sticker_pack_authority"));
        String id = enable.intent.getStringExtra("sticker_pack_id");
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(provider, "metadata"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(pack.identifier, c.getString(c.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Cats", c.getString(c.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray_image.png", c.getString(c.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        // All 3 stickers are listed, the last being 03. The fixture stored no emojis, so the
        // non-empty emoji shows the provider supplies one by default.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(provider, "stickers/" + id), null, null, null, null)) {
            assertEquals(3, c.getCount());
            c.moveToLast();
            assertEquals("03_" + id + ".webp", c.getString(c.getColumnIndexOrThrow("sticker_file_name")));
            assertFalse(c.getString(c.getColumnIndexOrThrow("sticker_emoji")).isEmpty());
        }
        try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(provider, "stickers_asset/" + id + "/01_" + id + ".webp"))) {
            assertEquals(new File(storage.getSubdirectoryPath(id), "01_" + id + ".webp").length(), in.readAllBytes().length);
        }
        // The dialog shows the app's own add-error string, not the validation_error text that came
        // back.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "tray too large"));
        TextView message = PackMakingTest.<AlertDialog>dialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.add_to_whatsapp_error), message.getText().toString());
    }

    @Test
    public void sendToStickerWorld() throws Exception {
        TestBackend.signIn(app, "maker@example.com");
        new SettingsStore(app).setSendStickerEnabled(true);
        StickerPack pack = pack(4);
        PackManagerActivity activity = open(pack);
        action(activity, R.id.send_to_sticker_world_iv);
        PackMakingTest.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> app.getString(R.string.sent_to_sticker_world_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(TestBackend.data, "packs/dev1_" + pack.identifier + "/webp/04_" + pack.identifier + ".webp").exists());

        // An empty authorization token counts as signed out, so the same action starts
        // LoginActivity instead of uploading.
        new SettingsStore(app).setAuthorizationToken("");
        action(activity, R.id.send_to_sticker_world_iv);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addToTelegramAfterTheUserIdLink() throws Exception {
        TestBackend.use(app);
        SettingsStore prefs = new SettingsStore(app);
        prefs.setTelegramStickerCreateEnabled(true);
        StickerPack pack = pack(2);
        action(open(pack), R.id.add_to_telegram_iv);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetUserIdDialog);

        // The helper bot links back with the user's Telegram id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stickersaztgid://user/4242"));
        // The user id is the last path segment of the link, here 4242.
        CreateActivity list = Robolectric.buildActivity(CreateActivity.class, link).setup().get();
        assertEquals("4242", prefs.getTelegramUserId());
        Intent reopen = shadowOf(list).getNextStartedActivity();
        PackManagerActivity activity = Robolectric.buildActivity(PackManagerActivity.class, reopen).setup().get();
        // The set is created off the main thread, and the add-stickers activity starts only after
        // that, so the test polls for it.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String setName = "smdev1" + pack.identifier + "_by_PackMakerBot";
        assertEquals("http://t.me/addstickers/" + setName, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, count("SELECT COUNT(*) FROM stickers WHERE packId = ? AND isAddedToTelegram = 1", String.valueOf(pack.id)));
        assertEquals(2, tgSet(setName).getJSONArray("stickers").length());
    }

    /** The set as the stand-in's get_sticker_set answers it, null when there is none. */
    private static JSONObject tgSet(String name) throws Exception {
        return post("get_sticker_set", new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", name))
                .optJSONObject("result");
    }

    /**
     * Sends a multipart POST to the base address returned by TestBackend.use, followed by /v6/tg/
     * and the call name. The call is synchronous, and try-with-resources closes the response. The
     * body must be JSON with a result object, or getJSONObject throws.
     */
    private static JSONObject post(String call, MultipartBody.Builder form) throws Exception {
        Request request = new Request.Builder().url(TestBackend.use(RuntimeEnvironment.getApplication()) + "/v6/tg/" + call).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("result");
        }
    }

    /** Makes a Telegram set of n stickers on the stand-in as PackManagerActivity makes one. */
    private static void makeTgSet(String deviceId, String identifier, int n) throws Exception {
        File png = File.createTempFile("sticker", ".png");
        TestBackend.image(png, 512, Bitmap.CompressFormat.PNG);
        // The first request creates the set and the rest add to it: n = 31 gives 1 create and 30
        // adds.
        for (int i = 0; i < n; i++)
            assertTrue(post(i == 0 ? "create_new_sticker_set" : "add_sticker_to_telegram_set", new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("userId", "4242").addFormDataPart("deviceId", deviceId)
                    .addFormDataPart("identifier", identifier).addFormDataPart("title", "Birds")
                    .addFormDataPart("file", i + ".png", RequestBody.create(MediaType.get("image/png"), png))).getBoolean("ok"));
    }

    @Test
    public void importTelegramSet() throws Exception {
        makeTgSet("other", "birds", 31);
        CreateActivity list = Robolectric.buildActivity(CreateActivity.class).setup().get();
        list.findViewById(R.id.new_pack_btn).performClick();
        AlertDialog dialog = dialog();
        dialog.findViewById(R.id.add_from_telegram_pack_rb).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Telegram option starts DownloadFromTelegramActivity for a result. The test runs that
        // activity itself and hands its result back to the list.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        DownloadFromTelegramActivity download = Robolectric.buildActivity(DownloadFromTelegramActivity.class, started).setup().get();
        ((TextView) download.findViewById(R.id.set_name_edit_text)).setText("https://t.me/addstickers/smotherbirds_by_PackMakerBot");
        download.findViewById(R.id.download_btn).performClick();
        // The download activity finishes itself when done, so isFinishing marks completion.
        until(download::isFinishing);
        Intent result = shadowOf(download).getResultIntent();
        shadowOf(list).receiveResult(started, shadowOf(download).getResultCode(), result);
        RecyclerView packList = list.findViewById(R.id.packs_recycler_view);
        assertEquals(2, packList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, packList.getVisibility());

        ArrayList<StickerPack> packs = result.getParcelableArrayListExtra("stickerPackList");
        // 31 stickers split into a full pack of 30 and a second pack holding the remaining 1.
        assertEquals(30, packs.get(0).getStickers().size());
        assertEquals(1, packs.get(1).getStickers().size());
        String dir = storage.getSubdirectoryPath(packs.get(1).identifier), name = "01_" + packs.get(1).identifier;
        // The imported sticker is written both as a 512 px webp and as a 512 px PNG in tg/, and a
        // tray image is made too.
        assertEquals(512, BitmapFactory.decodeFile(dir + name + ".webp").getHeight());
        assertEquals(512, BitmapFactory.decodeFile(dir + "tg/" + name + ".png").getWidth());
        assertTrue(new File(dir + "tray_image.png").exists());
        assertEquals(2, count("SELECT COUNT(*) FROM packs WHERE isDownloadedFromTelegram = 1 AND isTelegramSet = 1"
                + " AND telegramSetName = 'smotherbirds_by_PackMakerBot'"));
        assertEquals(31, count("SELECT COUNT(*) FROM stickers"));
    }

    @Test
    public void removePackWithItsTelegramSet() throws Exception {
        StickerPack pack = pack(1);
        String setName = "smdev1" + pack.identifier + "_by_PackMakerBot";
        // Device dev1 matches the ANDROID_ID from setUp, so the server's set carries exactly the
        // name stored in setName.
        makeTgSet("dev1", pack.identifier, 1);
        ContentValues values = new ContentValues();
        values.put("isCreatedStickerSet", 1);
        values.put("telegramSetName", setName);
        db.update("packs", values, "_id = ?", new String[]{String.valueOf(pack.id)});
        CreateActivity list = Robolectric.buildActivity(CreateActivity.class).setup().get();
        RecyclerView packs = list.findViewById(R.id.packs_recycler_view);
        click(packs, 0, R.id.remove_icon);
        AlertDialog dialog = dialog();
        ((CheckBox) dialog.findViewById(R.id.remove_telegram_set_cb)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> packs.getAdapter().getItemCount() == 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(storage.getAppDirectory() + pack.identifier).exists());
        assertEquals(0, count("SELECT COUNT(*) FROM stickers"));
        // null means the server no longer has a set of that name.
        assertEquals(null, tgSet(setName));
    }
}
