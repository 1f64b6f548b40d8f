/*
 * Downloads a Telegram sticker set through the app's server and turns it into local sticker packs.
 * The download button keeps the text after the input's last slash, then an AsyncTask runs
 * importSet off the main thread and shows each file's label in the progress dialog through the
 * Progress callback. importSet posts the set name, then fetches every sticker file, opening a new
 * pack every 30 stickers via newPack and passing each decoded bitmap to addSticker, which writes
 * the files and a stickers row. All rows go through the one database opened in onCreate and closed
 * in onDestroy, and the finished list is handed back to the caller.
 */
package ir.dorrevo.stickersaz;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Imports a Telegram sticker set, given by its name or its t.me/addstickers link, into new local
 * packs of at most 30 stickers each: NN_<identifier>.webp in the pack folder and the PNG in its
 * tg/ folder. Answers RESULT_OK with the packs in "stickerPackList".
 */
public class DownloadFromTelegramActivity extends AppCompatActivity {
    /**
     * A set of 45 stickers becomes two packs, holding 30 and 15 stickers.
     */
    private static final int MAX_PACK_STICKERS = 30;
    private StorageHelper storage;
    private SettingsStore prefs;
    private StickerDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private EditText setNameEt;
    /**
     * Last identifier handed out; it starts at 0, so the first newPack call takes the current
     * time.
     */
    private long nextIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_from_telegram);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        storage = new StorageHelper(this);
        prefs = new SettingsStore(getApplicationContext());
        dbHelper = new StickerDatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        setNameEt = findViewById(R.id.set_name_edit_text);
        findViewById(R.id.download_btn).setOnClickListener(v -> onDownloadClick());
    }

    private void onDownloadClick() {
        String input = setNameEt.getText().toString().trim();
        // lastIndexOf gives -1 for a bare name, so the whole input is kept; "abc/Cats" gives
        // "Cats", and input ending in a slash gives an empty name, which is refused below.
        String setName = input.substring(input.lastIndexOf('/') + 1);
        if (setName.isEmpty()) {
            storage.showToastResource(R.string.telegram_set_name_required);
            return;
        }
        DownloadProgressDialog dialog = new DownloadProgressDialog(this, R.style.DownloadDialog);
        new AsyncTask<Void, String, ArrayList<StickerPack>>() {
            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected ArrayList<StickerPack> doInBackground(Void... voids) {
                try {
                    // publishProgress is protected in AsyncTask, so this method reference passes
                    // it to importSet as a Progress; any IO or JSON failure returns null, which
                    // onPostExecute keeps apart from an empty list.
                    return importSet(setName, this::publishProgress);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                dialog.setLabel(values[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<StickerPack> packs) {
                dialog.dismiss();
                // null means the request or the parsing failed; an empty list means the server
                // answered but did not accept the set.
                if (packs == null) {
                    storage.showToastResource(R.string.error_occurred_try_again);
                } else if (packs.isEmpty()) {
                    storage.showToastResource(R.string.sticker_set_invalid);
                } else {
                    // The packs go back on the starting intent, so that intent's other extras
                    // travel with them.
                    setResult(RESULT_OK, getIntent().putParcelableArrayListExtra("stickerPackList", packs));
                    finish();
                }
            }
        }.execute();
    }

    private interface Progress {
        void publish(String label);
    }

    /** Returns the packs made, none when the server does not know the set. */
    private ArrayList<StickerPack> importSet(String setName, Progress progress) throws IOException, JSONException {
        OkHttpClient client = new OkHttpClient();
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", setName)
                .build();
        Request request = new Request.Builder()
                .url(prefs.getServerAddress() + "/v6/tg/get_sticker_set")
                .post(body)
                .build();
        ArrayList<StickerPack> packs = new ArrayList<>();
        JSONObject reply;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // The reply is nested: the outer object's "result" holds "ok" and an inner "result"
            // with the set's title, name and stickers; a reply without the outer "result" reads as
            // an unknown set.
            reply = new JSONObject(response.body().string()).optJSONObject("result");
        }
        if (reply == null || !reply.optBoolean("ok")) return packs;
        JSONObject set = reply.getJSONObject("result");
        JSONArray files = set.getJSONArray("stickers");
        StickerPack pack = null;
        for (int i = 0; i < files.length(); i++) {
            // Indexes 0, 30 and 60 start packs titled "T", "T 2" and "T 3"; every sticker up to
            // the next multiple of 30 goes into the pack just made.
            if (i % MAX_PACK_STICKERS == 0) {
                String title = set.getString("title");
                pack = newPack(i == 0 ? title : title + " " + (i / MAX_PACK_STICKERS + 1), set.getString("name"));
                packs.add(pack);
            }
            // The label gets the total first, then the 1-based position, so the first of 45 files
            // formats as 45 and 1.
            progress.publish(String.format(getString(R.string.downloading_progress_label), files.length(), i + 1));
            Request fileRequest = new Request.Builder()
                    .url(prefs.getServerAddress() + "/" + files.getJSONObject(i).getString("file_path")).build();
            Bitmap image;
            try (Response response = client.newCall(fileRequest).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                image = BitmapFactory.decodeStream(response.body().byteStream());
            }
            // A body that BitmapFactory cannot decode stops the whole import with an IOException,
            // which shows the error toast.
            if (image == null) throw new IOException("not an image: " + files.getJSONObject(i));
            addSticker(pack, image);
        }
        return packs;
    }

    private StickerPack newPack(String name, String setName) {
        // A timestamp, as CreateActivity names packs; the parts of one set get the next ones.
        nextIdentifier = Math.max(nextIdentifier + 1, System.currentTimeMillis());
        String identifier = String.valueOf(nextIdentifier);
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("name", name);
        values.put("publisher", setName);
        // The identifier doubles as the image data version.
        values.put("imageDataVersion", identifier);
        values.put("isTelegramSet", 1);
        values.put("telegramSetName", setName);
        values.put("isDownloadedFromTelegram", 1);
        // The row id returned here becomes the pack's id, which addSticker writes into each of its
        // stickers rows.
        long id = database.insert("packs", null, values);
        StickerPack pack = new StickerPack(id, identifier, name, setName, false, false, true, setName, true);
        pack.setStickers(new ArrayList<>());
        return pack;
    }

    /** Centres the image on a 512x512 canvas and writes it as tg/NN.png and NN.webp (under 100 KB). */
    private void addSticker(StickerPack pack, Bitmap image) throws IOException {
        Bitmap sticker = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // A 256x128 image gets scale min(2, 4) = 2 and is drawn at 512x256 into Rect(0, 128, 512,
        // 384); the rest of the new ARGB_8888 bitmap stays transparent.
        float scale = Math.min(512f / image.getWidth(), 512f / image.getHeight());
        int w = Math.round(image.getWidth() * scale), h = Math.round(image.getHeight() * scale);
        new Canvas(sticker).drawBitmap(image, null, new Rect((512 - w) / 2, (512 - h) / 2, (512 + w) / 2, (512 + h) / 2), null);
        // nextStickerFileName reads the pack's current sticker list, so that list must grow by one
        // (at the end of this method) before the next call.
        String name = storage.nextStickerFileName(pack.getStickers(), pack.identifier);
        // The PNG is always written at full quality into the pack's tg subfolder.
        write(storage.getSubdirectoryPath(pack.identifier + "/tg") + name + ".png", sticker, Bitmap.CompressFormat.PNG, 100);
        int quality = 100;
        // Quality drops from 100 by 10 until the WebP is under 100000 bytes; if even quality 0 is
        // too large, the loop ends with that quality-0 file on disk.
        while (!write(storage.getSubdirectoryPath(pack.identifier) + name + ".webp", sticker, Bitmap.CompressFormat.WEBP, quality) && quality > 0)
            quality -= 10;
        // The first sticker of each pack, scaled to 96x96, also becomes that pack's tray image.
        if (pack.getStickers().isEmpty())
            storage.saveTrayImage(Bitmap.createScaledBitmap(sticker, 96, 96, true), pack.identifier);
        ContentValues values = new ContentValues();
        values.put("packId", pack.id);
        values.put("imagefile", name + ".webp");
        long id = database.insert("stickers", null, values);
        // The sticker starts with an empty emoji list.
        pack.getStickers().add(new Sticker(id, name + ".webp", new ArrayList<>(), null, false, false));
    }

    /** Writes the bitmap; false when the WebP came out at 100 KB or more. */
    private static boolean write(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bytes);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bytes.writeTo(out);
        }
        // A PNG always counts as success; only a WebP is held to the limit, and the file is
        // written either way, so the last attempt stays on disk.
        return format != Bitmap.CompressFormat.WEBP || bytes.size() < 100 * 1000;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The database opened in onCreate is held for the activity's whole life and closed only
        // here.
        dbHelper.close();
        super.onDestroy();
    }
}
