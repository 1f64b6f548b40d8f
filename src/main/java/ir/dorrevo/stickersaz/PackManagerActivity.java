/*
 * Shows one sticker pack's stickers in a grid and runs the pack's actions: adding, copying,
 * editing and removing stickers, renaming the pack, and sending it to WhatsApp, to a Telegram
 * sticker set or to the sticker-world server. The pack arrives as a parcelable intent extra. Its
 * stickers are read from the local SQLite stickers table into one list, and the adapter, the
 * database writes and the upload tasks all index that list by position. Animated stickers are made
 * by running FFmpeg on a picked GIF or a trimmed video, and a global FFmpeg log callback drives
 * the progress label, the size check and repeated re-encoding at lower quality. Network calls run
 * in AsyncTasks, with their results applied on the UI thread, and on back the possibly edited pack
 * is returned to the caller.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the pack, its sticker list and the state of the current FFmpeg conversion in fields,
 * because the result callbacks, the FFmpeg log callback and the AsyncTasks all reach them long
 * after the method that started them has returned.
 */
public class PackManagerActivity extends AppCompatActivity {

    private StorageHelper packHelper;
    private Activity activity;
    private Context appContext;

    /**
     * Writable handle opened once in initiate(). Every insert, update, delete and query in this
     * screen goes through it.
     */
    private SQLiteDatabase database;
    private StickerDatabaseHelper dbHelper;
    private SettingsStore prefs;

    private RecyclerView stickerRecycler;
    private StickerAdapter stickerAdapter;
    /**
     * Grid order. A position in this list is the position given to the adapter, stored in
     * notSentStickerIndices and sent as the server's index field, so removing a sticker shifts the
     * positions of every sticker after it.
     */
    private List<Sticker> stickers = new ArrayList<>();
    private Button sendButton;
    /**
     * Read from settings in initiate() and read again just before a sticker-world upload, so a
     * login made after this screen opened is picked up.
     */
    private String sessionToken = null;
    private String packIdentifier;
    private String telegramDirPath;
    private String telegramUserId = null;
    private String serverResponse;
    /**
     * Positions in stickers whose isAddedToTelegram flag is false. uploadPackToStickerWorld,
     * addStickersToTelegramSet and uploadToTelegram each rebuild it from scratch before use, and
     * addStickersToTelegramSet rebuilds it again when it finishes.
     */
    private List<Integer> notSentStickerIndices = new ArrayList<>();
    /**
     * Set only by the presence of an intent extra; when true, initiate() starts the Telegram add
     * as soon as the stickers are loaded.
     */
    private boolean addToTelegramOnStart = false;

    private StickerPack stickerPack;
    private boolean isAnimatedPack;
    private ActivityResultLauncher<Intent> gifPickerLauncher;
    private ActivityResultLauncher<Intent> pickVideoResultLauncher;
    private ActivityResultLauncher<Intent> trimVideoResultLauncher;
    private ActivityResultLauncher<Intent> customGifLauncher;
    private DownloadProgressDialog progressDialog;
    private PackOptionsBottomSheet actionSheet;

    /**
     * Position of the sticker handed to the editor. It is stored before the editor is launched
     * with request code 2 and read back in onActivityResult.
     */
    private int editedPosition;


    /**
     * Name of the sticker being created. Whether it ends in ".webp" depends on the path:
     * addNewSticker and the frame-by-frame option store it without the extension and their result
     * handlers append it, while the GIF, video and copy paths store it with the extension already.
     */
    private String newStickerFileName;
    /**
     * Format string with one placeholder that onFfmpegProgress fills with the percent done. It
     * switches between the preparing, creation and optimization labels as a conversion moves
     * along.
     */
    private String progressLabel;
    private int progressValue = 0;
    /**
     * Chooses both how progress is parsed from the log and which argument builder a re-encode
     * uses.
     */
    private boolean isVideoSource;
    private String sourcePath;
    private String destPath;
    /**
     * Seconds as strings with three decimals, kept in fields so that every re-encode cuts the same
     * segment of the video.
     */
    private String startTime, duration;
    /**
     * Length of the source in milliseconds: Movie.duration() for a GIF, end minus start for a
     * trimmed video. It is the divisor of the progress percent.
     */
    private long videoDuration = 0;

    /**
     * The first encode in this screen uses quality 50 at 12 fps. Each oversized result lowers
     * quality by 5. A kept sticker resets the values to 30 and 10 fps for the next one, and a
     * dropped sticker resets quality to 30.
     */
    private int quality = 50;
    private int fps = 12;
    private boolean cropToFit = false;
    /**
     * Gate for the global FFmpeg log callback. It stays false until a GIF or video conversion
     * starts and is set false again in onDestroy, so log lines that arrive outside those times are
     * ignored.
     */
    private boolean isInitiated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_manager);

        // All setup, including registration of the activity result launchers, happens here in
        // onCreate, which the activity result API requires before the activity is started.
        initiate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, onFfmpegProgress ignores late log lines, so a conversion still running does
        // not touch the views or the database of a destroyed screen.
        isInitiated = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pack_manager_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is a new still sticker from addNewSticker, 2 an edit from onEdit, and 3
        // the WhatsApp add intent from saveAndOpenWhatsAppAdd.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The new row id comes back from StickerManagerActivity, with -1 if the extra
                    // is missing. addNewSticker stored newStickerFileName without an extension, so
                    // ".webp" is added here.
                    long insertId = data.getLongExtra("insertId", -1);
                    Sticker sticker = new Sticker(insertId, newStickerFileName + ".webp", new ArrayList<>(), null, false, false);
                    stickers.add(sticker);
                    stickerAdapter.setStickers(stickers);
                    break;
                // Follows an edit of the sticker at editedPosition. The sticker must be sent to Telegram
                // again, so it is unmarked and flagged as edited.
                case 2:
                    stickers.get(editedPosition).isAddedToTelegram = false;
                    stickers.get(editedPosition).isEdited = true;
                    stickerAdapter.updateSticker(stickers, editedPosition);
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 3:
                    // A cancel is reported only when the other app returned a validation_error
                    // extra; a plain cancel by the user shows nothing.
                    if (data != null && data.getStringExtra("validation_error") != null) {
                        packHelper.showAddToWhatsAppError();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            showEditPackInfoDialog();
        } else {
            // Any item other than edit, the toolbar up arrow included, goes through onBackPressed,
            // so the pack is always handed back as a result.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // The caller gets the possibly renamed or edited pack under editedStickerPack, with
        // RESULT_OK even when nothing changed.
        result.putExtra("editedStickerPack", stickerPack);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    //region client apis
    private void uploadPackToStickerWorld(String sessionToken) {
        // Counts the unsent stickers first. A pack built here rather than downloaded from
        // Telegram, with every sticker already sent, is flagged isTelegramSet before the JSON is
        // built from the pack.
        notSentStickerIndices.clear();
        for (int i = 0; i < stickers.size(); i++) {
            if (!stickers.get(i).isAddedToTelegram) notSentStickerIndices.add(i);
        }
        if (!stickerPack.isDownloadedFromTelegram && notSentStickerIndices.size() == 0) {
            stickerPack.isTelegramSet = true;
        }
        JSONObject stickerPackJson = PackJsonWriter.buildTelegramPackJson(appContext, stickerPack);
        // The zip name joins the device id and the pack identifier; for example device "d1" and
        // pack "7" give "d1_7.zip", written inside the pack's own directory.
        String fileName = String.format("%s_%s.zip", packHelper.getDeviceId(), packIdentifier);
        final String stickerPackDir = packHelper.getSubdirectoryPath(packIdentifier);
        final String zipFilePath = stickerPackDir + "/" + fileName;
        try {
            File packDir = new File(stickerPackDir);
            // Only the .webp stickers and tray_image.png are added, so the filter also keeps the
            // .zip itself out of its own contents.
            File[] files = packDir.listFiles((dir, name) -> name.endsWith(".webp") || name.equalsIgnoreCase("tray_image.png"));
            if (files.length > 0) {
                ZipFile zipUtility = new ZipFile(zipFilePath);
                zipUtility.addFiles(Arrays.asList(files));
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        final DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.ProgressDialog, true);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Cleared at the start so that a message left from an earlier upload is never
                // reported as this upload's result.
                serverResponse = null;
                OkHttpClient client = new OkHttpClient();
                // OkHttp reads the zip from disk only when the request body is written, which
                // happens here on the background thread.
                RequestBody fileBody = RequestBody.create(MediaType.get("application/zip"), new File(zipFilePath));
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("stickerPack", stickerPackJson.toString())
                        .addFormDataPart("file", fileName, fileBody)
                        .build();
                Request request = new Request.Builder()
                        .url(prefs.getServerAddress() + "/v6/main/send_pack_to_sticker_world")
                        .addHeader("Authorization", "Bearer " + sessionToken)
                        .post(requestBody)
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    // serverResponse is set only when a successful reply parses as JSON;
                    // otherwise onPostExecute reports a failure.
                    if (response != null && response.isSuccessful()) {
                        JSONObject res = new JSONObject(response.body().string());
                        serverResponse = res.getString("msg");
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                dialog.dismiss();
                // Any msg the server returns, success or not, is turned into a toast through
                // getErrorMessageResource. With no msg the generic retry message is shown.
                packHelper.showToastResource(serverResponse != null ? packHelper.getErrorMessageResource(serverResponse) : R.string.error_occurred_try_again);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }
        }.execute();
    }
    /**
     * Needs storage permission and at least 4 stickers. The tray icon is written from the first
     * sticker, if it is missing, before the user confirms the upload.
     */
    private void sendToStickerWorld() {
        if (packHelper.hasStoragePermission(activity)) {
            if (stickers.size() >= 4) {
                saveTrayIcon(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AlertDialog dialog = builder.setTitle(R.string.send_to_sticker_world)
                        .setMessage(R.string.send_to_sticker_world_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.send, (dialogInterface, which) -> {
                            dialogInterface.cancel();
                            uploadPackToStickerWorld(sessionToken);
                        })
                        .setNegativeButton(R.string.decline, (dialogInterface, which) -> dialogInterface.cancel()).create();
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                packHelper.showToast(getString(R.string.min_sticker_world_pack_count));
            }
        } else {
            packHelper.showStoragePermissionDialog(activity);
        }
    }
    /**
     * Uploads the pending stickers one at a time, in grid order, as PNGs from the pack's tg
     * folder. Each success is saved to the stickers table at once, so a failure partway leaves the
     * earlier stickers marked and a retry sends only the rest.
     */
    private void addStickersToTelegramSet(final StickerPack pack) {
        notSentStickerIndices.clear();
        for (int i = 0; i < stickers.size(); i++) {
            if (!stickers.get(i).isAddedToTelegram) notSentStickerIndices.add(i);
        }
        final DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.DownloadDialog);
        new AsyncTask<Void, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                for (int i = 0; i < notSentStickerIndices.size(); i++) {
                    // The label gets the pending total and the current count; with 3 pending it
                    // shows the counts 3 and 1, then 3 and 2, then 3 and 3.
                    publishProgress(String.format(getString(R.string.sending_progress_label), notSentStickerIndices.size(), (i + 1)));
                    int index = notSentStickerIndices.get(i);
                    Sticker sticker = pack.getStickers().get(index);
                    // The Telegram copy has the sticker's name with "webp" replaced by "png", so
                    // "a.webp" becomes "a.png", and it lives under <identifier>/tg.
                    String fileName = sticker.fileName.replace("webp", "png");
                    String filePath = packHelper.getSubdirectoryPath(telegramDirPath) + fileName;
                    OkHttpClient client = new OkHttpClient();
                    RequestBody fileBody = RequestBody.create(MediaType.get("image/png"), new File(filePath));
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("userId", telegramUserId)
                            .addFormDataPart("index", String.valueOf(index))
                            .addFormDataPart("deviceId", packHelper.getDeviceId())
                            .addFormDataPart("title", pack.name)
                            .addFormDataPart("identifier", packIdentifier)
                            .addFormDataPart("file", fileName, fileBody)
                            .build();
                    Request request = new Request.Builder()
                            .url(prefs.getServerAddress() + "/v6/tg/add_sticker_to_telegram_set")
                            .post(requestBody)
                            .build();
                    try (Response response = client.newCall(request).execute()) {
                        if (response != null && response.isSuccessful()) {
                            // A success needs an HTTP 2xx reply and a result object whose ok and
                            // result flags are both true. Anything else, or an I/O or JSON error,
                            // ends the whole loop with false.
                            JSONObject res = new JSONObject(response.body().string()).getJSONObject("result");
                            boolean ok = res.getBoolean("ok");
                            boolean result = res.getBoolean("result");
                            if (ok && result) {
                                pack.getStickers().get(index).isAddedToTelegram = true;
                                ContentValues values = new ContentValues();
                                values.put("isAddedToTelegram", 1);
                                database.update(
                                        "stickers",
                                        values,
                                        "_id = " + pack.getStickers().get(index).id, null

                                );

                            } else return false;
                        } else return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // Reached only when every pending sticker was accepted; an empty pending list also
                // returns true.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    // Pending stickers are recounted and the set opens only when none are left.
                    notSentStickerIndices.clear();
                    for (int i = 0; i < stickers.size(); i++) {
                        if (!stickers.get(i).isAddedToTelegram)
                            notSentStickerIndices.add(i);
                    }
                    if (notSentStickerIndices.size() == 0)
                        packHelper.openTelegramStickerPack(pack.telegramSetName);
                } else
                    packHelper.showToastResource(R.string.error_occurred_try_again);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                dialog.setLabel(values[0]);
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }
        }.execute();
    }
    private void uploadToTelegram() {
        // Opens the set directly when nothing is pending. Otherwise it names the set and then
        // either creates it from the first sticker or adds to an existing set, depending on
        // isCreatedStickerSet.
        boolean isSetCreated = stickerPack.isCreatedStickerSet;
        notSentStickerIndices.clear();
        for (int i = 0; i < stickers.size(); i++) {
            if (!stickers.get(i).isAddedToTelegram) notSentStickerIndices.add(i);
        }
        if (notSentStickerIndices.size() == 0) {
            packHelper.openTelegramStickerPack(stickerPack.telegramSetName);
        } else {
            // removeSticker builds the same name to delete from the set, so the two must stay in
            // step. The name is "sm", then the device id and pack identifier, then a fixed suffix.
            String name = "sm" + packHelper.getDeviceId() + packIdentifier + "_by_PackMakerBot";
            stickerPack.telegramSetName = name;
            if (isSetCreated) {
                addStickersToTelegramSet(stickerPack);
            } else {
                createTelegramStickerSet(stickerPack);
            }
        }
    }
    /**
     * Creates the set with the pack's first sticker, so the pack needs at least one, which
     * addToTelegram checks. On success that sticker and the pack are marked in memory and in the
     * database, and onPostExecute goes on to addStickersToTelegramSet for the rest.
     */
    private void createTelegramStickerSet(final StickerPack pack) {
        String fileName = pack.getStickers().get(0).fileName.replace("webp", "png");
        String filePath = packHelper.getSubdirectoryPath(telegramDirPath) + fileName;
        OkHttpClient client = new OkHttpClient();
        // The request is built on the UI thread but runs in the background task below; OkHttp
        // reads the PNG only when it sends the request.
        RequestBody fileBody = RequestBody.create(MediaType.get("image/png"), new File(filePath));
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", telegramUserId)
                .addFormDataPart("deviceId", packHelper.getDeviceId())
                .addFormDataPart("title", pack.name)
                .addFormDataPart("identifier", packIdentifier)
                .addFormDataPart("file", fileName, fileBody)
                .build();
        Request request = new Request.Builder()
                .url(prefs.getServerAddress() + "/v6/tg/create_new_sticker_set")
                .post(requestBody)
                .build();

        new AsyncTask<Void, Void, Boolean>() {
            DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.DownloadDialog);
            @Override
            protected Boolean doInBackground(Void... voids) {
                try (Response response = client.newCall(request).execute()) {
                    if (response != null && response.isSuccessful()) {
                        JSONObject res = new JSONObject(response.body().string()).getJSONObject("result");
                        boolean ok = res.getBoolean("ok");
                        boolean result = res.getBoolean("result");
                        if (ok && result) {
                            pack.isCreatedStickerSet = true;
                            pack.getStickers().get(0).isAddedToTelegram = true;
                            ContentValues values = new ContentValues();
                            // The set name is stored with the flag so that later sessions take the
                            // add-to-set path using the same name.
                            values.put("isCreatedStickerSet", 1);
                            values.put("telegramSetName", pack.telegramSetName);
                            database.update(
                                    "packs",
                                    values,
                                    "_id = " + pack.id, null

                            );
                            values = new ContentValues();
                            values.put("isAddedToTelegram", 1);
                            database.update(
                                    "stickers",
                                    values,
                                    "_id = " + pack.getStickers().get(0).id, null

                            );
                            return true;
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                // Only a successful creation leads to the per-sticker upload; the first sticker is
                // already marked, so it is not sent again.
                if (result) addStickersToTelegramSet(pack);
                else packHelper.showToastResource(R.string.error_occurred_try_again);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
                dialog.setLabel(getString(R.string.creating_sticker_set));
            }
        }.execute();
    }
    private void addToTelegram() {
        // Allowed only for still packs, with storage permission and at least one sticker. With no
        // saved Telegram user id, the pack id is saved and a dialog asks for the user id. With
        // one, the saved pack id is cleared with -1 and the upload starts.
        if (!stickerPack.animatedStickerPack) {
            if (packHelper.hasStoragePermission(activity)) {
                if (stickers.size() >= 1) {
                    telegramUserId = prefs.getTelegramUserId();
                    if (telegramUserId.isEmpty()) {
                        prefs.setLastReadyToAddToTelegramPackId(stickerPack.id);
                        GetUserIdDialog userIdDialog = new GetUserIdDialog(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        userIdDialog.show();
                    } else {
                        prefs.setLastReadyToAddToTelegramPackId(-1L);
                        uploadToTelegram();
                    }
                } else {
                    packHelper.showToast(getString(R.string.min_telegram_pack_stickers_count));
                }
            } else {
                packHelper.showStoragePermissionDialog(activity);
            }
        } else {
            packHelper.showToastResource(R.string.not_supported_create_animated_telegram_sticker);
        }
    }
    /**
     * Writes tray_image.png from the sticker at index only when that file is absent, so an icon
     * chosen with setPackIcon is kept. Glide loads the image asynchronously at 96x96, so the file
     * is written in the callback, after this method has returned.
     */
    private void saveTrayIcon(int index) {
        String filePath = packHelper.getSubdirectoryPath(packIdentifier) + stickers.get(index).fileName;
        String trayImagePath = packHelper.getSubdirectoryPath(packIdentifier) + "tray_image.png";
        File file = new File(trayImagePath);
        if (!file.exists()) {
            Glide.with(appContext)
                    .asBitmap()
                    .load(filePath)
                    .placeholder(R.drawable.placeholder_icon)
                    .into(new CustomTarget<Bitmap>(96, 96) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            try {
                                packHelper.saveTrayImage(resource, packIdentifier);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }
    }
    /**
     * Unlike saveTrayIcon, this always overwrites the tray image, and the toast appears only after
     * the save succeeds.
     */
    private void setPackIcon(final String filePath) {
        Glide.with(appContext)
                .asBitmap()
                .load(filePath)
                .placeholder(R.drawable.placeholder_icon)
                .into(new CustomTarget<Bitmap>(96, 96) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        try {
                            packHelper.saveTrayImage(resource, packIdentifier);
                            packHelper.showToast(getString(R.string.pack_icon_changed));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }
    /**
     * Copies both the .webp file and its tg .png under a fresh name from nextStickerFileName. It
     * then inserts a stickers row with only packId and imagefile, so the copy starts without
     * emojis, unmarked for Telegram and not edited.
     */
    private void duplicateSticker(int index) {
        String oldFileName = stickers.get(index).fileName;
        newStickerFileName = packHelper.nextStickerFileName(stickers, packIdentifier) + ".webp";
        String packDir = packHelper.getSubdirectoryPath(packIdentifier);
        StorageHelper.copyFile(packDir + oldFileName, packDir + newStickerFileName);
        StorageHelper.copyFile(packDir + "tg/" + oldFileName.replace("webp", "png"), packDir + "tg/" + newStickerFileName.replace("webp", "png"));
        ContentValues values = new ContentValues();
        values.put("packId", stickerPack.id);
        values.put("imagefile", newStickerFileName);
        long id = database.insert("stickers", null, values);
        Sticker newSticker = new Sticker(id, newStickerFileName, new ArrayList<>(), null, false, false);
        stickers.add(newSticker);
        stickerAdapter.setStickers(stickers);
        packHelper.showToastResource(R.string.sticker_copied);
    }
    private void showEditPackInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Reuses the new-pack dialog layout with the pack-type row hidden, so only the name and
        // the publisher can be changed.
        final View view = getLayoutInflater().inflate(R.layout.new_sticker_pack_dialog_layout, null);
        final EditText nameEdt = view.findViewById(R.id.name_edit_text);
        final EditText publisherEdt = view.findViewById(R.id.publisher_edit_text);
        nameEdt.setText(stickerPack.name);
        publisherEdt.setText(stickerPack.publisher);
        LinearLayout packTypeWrapper = view.findViewById(R.id.pack_type_wrapper);
        packTypeWrapper.setVisibility(View.GONE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setTitle(R.string.edit_pack_info);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            // Handled by the click listener set on the positive button after show()
        });
        builder.setNegativeButton(R.string.decline, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button's listener is replaced after show(). A builder listener would always
        // dismiss the dialog, but this one keeps it open with an error toast when the name or the
        // publisher is blank.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdt.getText().toString();
                String publisher = publisherEdt.getText().toString();
                if (!name.trim().isEmpty() && !publisher.trim().isEmpty()) {
                    dialog.dismiss();
                    ContentValues values = new ContentValues();
                    // isEdited is set only when a Telegram set already exists and the name really
                    // changed; renaming "A" to "A" leaves it unset.
                    if (stickerPack.isCreatedStickerSet && !stickerPack.name.equals(name)) {
                        stickerPack.isEdited = true;
                        values.put("isEdited", 1);
                    }
                    stickerPack.name = name;
                    stickerPack.publisher = publisher;
                    values.put("name", name);
                    values.put("publisher", publisher);
                    long affectedRows = database.update(
                            "packs",
                            values,
                            "_id = ?",
                            new String[]{String.valueOf(stickerPack.id)}

                    );
                    // The title and the toast follow only when the row was updated, but the
                    // in-memory pack is changed before the update either way.
                    if (affectedRows > 0) {
                        setTitle(name);
                        packHelper.showToastResource(R.string.edit_pack_done);
                    }
                } else packHelper.showToastResource(R.string.new_sticker_pack_error);
            }
        });
    }
    private void sharePack() {
        // Writes the pack's files with PackJsonWriter and zips the stickers, contents.json and the
        // tray image into "shared_<deviceId>_<identifier>.stickersaz". It also saves an
        // instruction picture as a JPEG at quality 25 and shares both files through FileProvider
        // URIs.
        new PackJsonWriter().writePackFiles(appContext, stickerPack);
        final String fileName = String.format("shared_%s_%s.stickersaz", packHelper.getDeviceId(), packIdentifier);
        final String packDirPath = packHelper.getSubdirectoryPath(packIdentifier);
        final String zipFilePath = packDirPath + "/" + fileName;
        final String tempInstructionFilePath = packHelper.getAppDirectory() + "/share_pack_instruction.jpg";
        try {
            File packDir = new File(packDirPath);
            File[] files = packDir.listFiles((dir, name) -> isShareableFile(dir, name));
            if (files.length > 0) {
                ZipFile zipUtility = new ZipFile(zipFilePath);
                zipUtility.addFiles(Arrays.asList(files));
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        StorageHelper.saveResourceToFile(appContext, R.drawable.share_pack_instruction, tempInstructionFilePath, Bitmap.CompressFormat.JPEG, 25);
        // getUriForFile accepts these paths only if this authority matches the provider declared
        // as "<package>.provider".
        String authority = appContext.getPackageName() + ".provider";
        Uri instructionImage = FileProvider.getUriForFile(appContext, authority, new File(tempInstructionFilePath));
        Uri zipFile = FileProvider.getUriForFile(appContext, authority, new File(zipFilePath));
        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(zipFile);
        uriList.add(instructionImage);
        String text = getString(R.string.share_pack_instruction);
        shareToWhatsApp( uriList, text);
    }
    private void checkAndSharePack() {
        // Accepts from 3 to 30 stickers inclusive. sharePack runs one second later on the main
        // thread, after saveTrayIcon has started its asynchronous write of a missing tray image.
        if (packHelper.hasStoragePermission(activity)) {
            int count = stickers.size();
            if (count >= 3 && count <= 30) {
                saveTrayIcon(0);
                new Handler().postDelayed(() -> sharePack(), 1000);
            } else {
                packHelper.showToast(getString(R.string.min_pack_stickers_count));
            }
        } else {
            packHelper.showStoragePermissionDialog(activity);
        }
    }
    private void addToWhatsApp() {
        if (packHelper.hasStoragePermission(activity)) {
            int count = stickers.size();
            // Only a lower bound is checked here; the grid's add handler keeps packs at 30
            // stickers or fewer.
            if (count >= 3) {
                saveTrayIcon(0);
                saveAndOpenWhatsAppAdd();
            } else
                packHelper.showToast(getString(R.string.min_pack_stickers_count));
        } else {
            packHelper.showStoragePermissionDialog(activity);
        }
    }
    private void saveAndOpenWhatsAppAdd() {
        // Rewrites the saved pack index with this pack in place of any entry that has the same
        // identifier, moving it to the end. Then it asks the other app to add the pack under
        // request code 3.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<StickerPack> packs = new ArrayList<>();
                // A null result leaves the list empty, so the index then holds only this pack.
                if (packHelper.loadStickerPacks() != null) {
                    packs = packHelper.loadStickerPacks();
                }
                StickerPack savedPack;
                for (int i = 0; i < packs.size(); i++) {
                    savedPack = packs.get(i);
                    // Only the first match is removed, because the loop stops there.
                    if (savedPack.identifier.equals(packIdentifier)) {
                        packs.remove(i);
                        break;
                    }
                }
                packs.add(stickerPack);
                new PackJsonWriter().writePacksIndex(appContext, packs);
                startActivityForResult(packHelper.createEnableStickerPackIntent(packIdentifier, stickerPack.name), 3);
                return null;
            }
        }.execute();
    }
    private void shareToWhatsApp(ArrayList<Uri> uriList, String text) {
        // Finds the activities that handle ACTION_SEND for any type and keeps those whose package
        // matches the pattern, such as "com.whatsapp". For each one it builds an
        // ACTION_SEND_MULTIPLE with both URIs, the text and URI read permission.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent dummyIntent = new Intent(Intent.ACTION_SEND);
        dummyIntent.setType("*/*");
        List<ResolveInfo> resolvedInfoList = getPackageManager().queryIntentActivities(dummyIntent, 0);
        if (!resolvedInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolvedInfoList) {
                String packageName = resolveInfo.activityInfo.packageName, className = resolveInfo.activityInfo.name;
                Log.d("===============", packageName);
                // matches() needs the whole package name to fit: "com", any one character,
                // lowercase letters or digits, "whatsapp", then dots, letters or digits.
                if (!packageName.matches("(com.)[a-z0-9]*(whatsapp)[.a-z0-9]*")) continue;
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setPackage(packageName);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                intent.setClassName(packageName, className);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetedShareIntents.add(intent);
            }

            if (!targetedShareIntents.isEmpty()) {
                // The first matching intent becomes the chooser's main target and the others are
                // offered as initial intents. With no match, nothing opens.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_by));
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new
                        Parcelable[targetedShareIntents.size()]));
                startActivity(chooserIntent);
            }
        }
    }
    private void removeSticker(final StickerPack pack, final int position) {
        // Deletes a sticker that was already sent to Telegram from the server set first, unless
        // the pack was downloaded from Telegram. The local row and files are removed only when
        // that step succeeds or is not needed.
        final DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.ProgressDialog, true);
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (stickers.get(position).isAddedToTelegram && !pack.isDownloadedFromTelegram) {
                    String setName = "sm" + packHelper.getDeviceId() + packIdentifier + "_by_PackMakerBot";
                    OkHttpClient client = new OkHttpClient();
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("name", setName)
                            .addFormDataPart("index", String.valueOf(position))
                            .build();
                    Request request = new Request.Builder()
                            .url(prefs.getServerAddress() + "/v6/tg/delete_sticker_from_sticker_set")
                            .post(requestBody)
                            .build();
                    try (Response response = client.newCall(request).execute()) {
                        if (response != null && response.isSuccessful()) {
                            JSONObject res = new JSONObject(response.body().string()).getJSONObject("result");
                            boolean ok = res.getBoolean("ok");
                            boolean result = res.getBoolean("result");
                            return ok && result;
                        } else return false;
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    Sticker sticker = stickers.get(position);
                    int affectedRows = database.delete(
                            "stickers",
                            "_id = ?",
                            new String[]{String.valueOf(sticker.id)}
                    );
                    if (affectedRows > 0) {
                        String deletedStickerName = sticker.fileName;
                        String path = packHelper.getSubdirectoryPath(packIdentifier);
                        File file = new File(path, deletedStickerName);
                        if (file.exists()) file.delete();
                        path = packHelper.getSubdirectoryPath(telegramDirPath);
                        file = new File(path, deletedStickerName.replace("webp", "png"));
                        if (file.exists()) file.delete();
                        // The size is checked before the sticker is removed from the list, so 1
                        // means the pack is becoming empty and its tray image is deleted too.
                        if (stickers.size() == 1) {
                            file = new File(packHelper.getSubdirectoryPath(packIdentifier), "tray_image.png");
                            if (file.exists()) file.delete();
                        }
                        stickers.remove(position);
                        stickerAdapter.removeSticker(stickers, position + 1);
                        packHelper.showToastResource(R.string.remove_sticker_done);
                    }
                } else
                    packHelper.showToastResource(R.string.error_occurred_try_again);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

        }.execute();
    }
    //endregion

    //region listeners
    private void onActionButtonClicked(View v) {
        // The bottom sheet's options call back into the PackOptionsListener built in initiate().
        actionSheet.show(getSupportFragmentManager(), actionSheet.getTag());
    }
    private void onStickerAdded(ActivityResult result) {
        // NewCustomGifActivity took the global FFmpeg log callback; this screen's conversions need it back.
        FFmpegKitConfig.enableLogCallback(this::onFfmpegLog);
        if (result.getResultCode() != RESULT_OK) return;
        // The frame-by-frame path stored the name without an extension, so it is added here, only
        // after a successful result.
        newStickerFileName += ".webp";
        long stickerId = insertStickerRecord(stickerPack.id, newStickerFileName);
        Sticker sticker = new Sticker(stickerId, newStickerFileName, new ArrayList<>(), null, false, false);
        stickers.add(sticker);
        progressDialog.dismiss();
        stickerAdapter.setStickers(stickers);
    }
    private void onGifPickerResult(ActivityResult result) {
        // Shows the progress dialog. Then, on a worker thread, it picks the next free name, reads
        // the path and the centerCrop flag from the gallery result, and gets the GIF's duration
        // with Movie.decodeFile. A file that cannot be decoded is reported as unsupported on the
        // UI thread.
        if (result.getResultCode() == RESULT_OK) {
            isVideoSource = false;
            progressDialog.show();
            progressDialog.setLabel(getString(R.string.preparing));
            new Thread(() -> {
                newStickerFileName = packHelper.nextStickerFileName(stickers, packIdentifier) + ".webp";
                Intent data = result.getData();
                cropToFit = data.getExtras().getBoolean("centerCrop");
                sourcePath = data.getExtras().getString("path");
                destPath = packHelper.getSubdirectoryPath(packIdentifier) + newStickerFileName;
                Movie movie = Movie.decodeFile(sourcePath);
                if (movie != null) {
                    videoDuration = movie.duration();
                    // Set before the encode starts, so the log callback acts on this run's lines.
                    isInitiated = true;
                    String[] commands = buildGifFfmpegArgs(sourcePath, destPath, cropToFit, String.valueOf(quality), String.valueOf(fps));
                    FFmpegKit.executeWithArguments(commands);
                } else {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        packHelper.showToastResource(R.string.unsupported_gif);
                    });
                }
            }).start();
        }
    }
    private void onVideoPickerResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            new Thread(() -> {
                // Launches the trimmer with the picked path; its result arrives in onTrimResult.
                String videoPath = result.getData().getExtras().getString("path");
                Intent trimIntent = new Intent(PackManagerActivity.this, VideoTrimmerActivity.class).putExtra("path", videoPath);
                trimVideoResultLauncher.launch(trimIntent);
            }).start();
        }
    }
    private void onTrimResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            isVideoSource = true;
            progressDialog.show();
            progressDialog.setLabel(progressLabel);
            progressLabel = getString(R.string.sticker_creation_progress_label);
            new Thread(() -> {
                newStickerFileName = packHelper.nextStickerFileName(stickers, packIdentifier) + ".webp";
                Intent data = result.getData();
                // For example, start 1500 and end 4500 ms give videoDuration 3000, startTime
                // "1.500" and duration "3.000", the seconds strings that FFmpeg's -ss and -t take.
                long start = data.getExtras().getLong("startTime");
                long end = data.getExtras().getLong("endTime");
                videoDuration = end - start;
                startTime = String.format(Locale.ENGLISH, "%.03f", start / 1000.0f);
                duration = String.format(Locale.ENGLISH, "%.03f", videoDuration / 1000.0f);
                sourcePath = data.getExtras().getString("path");
                destPath = packHelper.getSubdirectoryPath(packIdentifier) + newStickerFileName;
                isInitiated = true;
                String[] commands = buildVideoFfmpegArgs(sourcePath, destPath, startTime, duration, String.valueOf(quality), String.valueOf(fps));
                FFmpegKit.executeWithArguments(commands);
            }).start();
        }
    }
    /**
     * FFmpeg calls this from its own thread. The work is moved to the UI thread because it updates
     * views, the sticker list and the database.
     */
    private void onFfmpegLog(com.arthenica.ffmpegkit.Log log) {
        runOnUiThread(() -> onFfmpegProgress(log));
    }
    private void onFfmpegProgress(com.arthenica.ffmpegkit.Log log) {
        final String logMessage = log.getMessage();
        if (isInitiated) {
            if (logMessage.startsWith("frame=")) {
                if (isVideoSource) {
                    // For "time=00:00:01.50" the match is "00:00:01.50", which is 1500 ms; with
                    // videoDuration 3000 the label gets 50. GIF conversions skip this, so their
                    // label does not change.
                    final Pattern pattern = Pattern.compile("([0-9]{2}:[0-9]{2}:[0-9.]{5})");
                    final Matcher matcher = pattern.matcher(logMessage);
                    if (matcher.find()) {
                        String time = matcher.group(0);
                        String[] timeArr = time.split(":");
                        float milliseconds = Integer.parseInt(timeArr[0]) * 60 * 60 * 1000 + Integer.parseInt(timeArr[1]) * 60 * 1000 + Float.parseFloat(timeArr[2]) * 1000.0f;
                        progressValue = Math.round(milliseconds / videoDuration * 100.0f);
                        String text = String.format(progressLabel, progressValue);
                        progressDialog.setLabel(text);
                    }
                }
            } else if (logMessage.startsWith("video:")) {
                File file = new File(destPath);
                // Keep the result only if it fits the size limit, otherwise encode again at a lower quality
                if (file.length() <= 512000L) {
                    long stickerId = insertStickerRecord(stickerPack.id, newStickerFileName);
                    Sticker sticker = new Sticker(stickerId, newStickerFileName, new ArrayList<>(), null, false, false);
                    stickers.add(sticker);
                    progressDialog.dismiss();
                    stickerAdapter.setStickers(stickers);
                    progressLabel = getString(R.string.preparing);
                    fps = 10;
                    quality = 30;
                } else if (quality >= 5) {
                    new Thread(() -> {
                        // Each oversized pass lowers quality by 5 (50, 45, 40, ...) and rewrites
                        // the same destPath, which "-y" allows. The passes stop once the size
                        // check passes or quality 0 is reached.
                        quality -= 5;
                        if (isVideoSource) {
                            progressLabel = getString(R.string.sticker_optimization_progress_label);
                            String[] commands = buildVideoFfmpegArgs(sourcePath, destPath, startTime, duration, String.valueOf(quality), String.valueOf(fps));
                            FFmpegKit.executeWithArguments(commands);
                        } else {
                            String[] commands = buildGifFfmpegArgs(sourcePath, destPath, cropToFit, String.valueOf(quality), String.valueOf(fps));
                            FFmpegKit.executeWithArguments(commands);
                        }
                    }).start();
                } else {
                    // Still too large at quality 0: the sticker is dropped.
                    new File(destPath).delete();
                    progressDialog.dismiss();
                    progressLabel = getString(R.string.preparing);
                    quality = 30;
                    packHelper.showToastResource(R.string.error_occurred_try_again);
                }
            }
        }
    }
    /**
     * Chooses what goes in the shared zip: the sticker images, contents.json and the tray image.
     * Other files, including the zips themselves, are left out.
     */
    private static boolean isShareableFile(File dir, String name) {
        return name.endsWith(".webp") || name.equalsIgnoreCase("contents.json") || name.equalsIgnoreCase("tray_image.png");
    }
    //endregion

    //region misc
    private void loadStickersFromDb() {
        // Appends every row of this pack to stickers in cursor order. The emojis column is kept as
        // one list entry, and a null or empty value gives an empty list. Finally the list is
        // handed to the pack.
        Cursor cursor = database.rawQuery("SELECT * FROM stickers WHERE packId = ?", new String[]{String.valueOf(stickerPack.id)});
        while (cursor.moveToNext()) {
            long stickerId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow("imagefile"));
            String emojis = cursor.getString(cursor.getColumnIndexOrThrow("emojis"));
            boolean isAddedToTelegram = cursor.getInt(cursor.getColumnIndexOrThrow("isAddedToTelegram")) > 0;
            boolean isEdited = cursor.getInt(cursor.getColumnIndexOrThrow("isEdited")) > 0;
            List<String> emojiList = new ArrayList<>();
            if (!TextUtils.isEmpty(emojis)) {
                emojiList.add(emojis);
            }
            stickers.add(new Sticker(stickerId, fileName, emojiList, null, isAddedToTelegram, isEdited));
        }
        cursor.close();
        stickerPack.setStickers(stickers);
    }
    private void loadPackFromIntent() {
        Intent intent = getIntent();
        // requireNonNull throws when the intent has no extras at all.
        stickerPack = Objects.requireNonNull(intent.getExtras()).getParcelable("stickerPack");
        isAnimatedPack = stickerPack.animatedStickerPack;
        setTitle(stickerPack.name);
        // Only the presence of the extra matters; its value is never read.
        if (intent.hasExtra("addToTelegramOnStart")) addToTelegramOnStart = true;
    }
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar just above makes the support action bar available for the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    private void addNewSticker() {
        // launchType 1 tells the editor to make a new sticker; its result comes back under request
        // code 1.
        Intent intent = new Intent(activity, StickerManagerActivity.class);
        intent.putExtra("launchType", 1);
        intent.putExtra("stickerPack", stickerPack);
        newStickerFileName = packHelper.nextStickerFileName(stickers, packIdentifier);
        intent.putExtra("newStickerName", newStickerFileName);
        startActivityForResult(intent, 1);
    }
    /**
     * -ss before -i seeks the input, and -t keeps duration seconds. Frames are resampled to fps,
     * shrunk to fit 512x512 with the aspect kept (1280x720 becomes 512x288), turned to RGBA and
     * centered in a transparent 512x512 pad. libwebp encodes lossily at -q:v qscale and loops
     * forever, -an drops audio, and -y lets re-encodes overwrite destPath.
     */
    private String[] buildVideoFfmpegArgs(String sourcePath, String destPath, String time, String duration, String qscale, String fps) {
        return new String[]{
                "-y", "-ss", time, "-t", duration, "-i", sourcePath,
                "-vf", "fps=" + fps + ",scale=512:512:force_original_aspect_ratio=decrease,format=rgba,pad=512:512:-1:-1:color=black@0",
                "-vcodec", "libwebp", "-lossless", "0", "-compression_level", "2", "-q:v", qscale, "-loop", "0", "-preset", "photo", "-an", "-vsync", "0", destPath
        };
    }
    private String[] buildGifFfmpegArgs(String sourcePath, String destPath, boolean cropToFit, String qscale, String fps) {
        String[] commands;
        // Center crop takes the largest centered square, so 640x480 gives 480x480, scaled to
        // 512x512 with square pixels. Otherwise the GIF is fitted and padded as in the video case,
        // so 640x480 gives 512x384 with transparent bands.
        if (cropToFit) {
            commands = new String[]{
                    "-y", "-i", sourcePath,
                    "-vcodec", "webp",
                    "-vf", "fps=" + fps + ","
                            + "crop="
                            + "w='min(iw,ih)':"
                            + "h='min(iw,ih)',"
                            + "scale=512:512,"
                            + "setsar=1",
                    "-quality", qscale, "-loop", "0", destPath
            };
        } else {
            commands = new String[]{
                    "-y", "-i", sourcePath,
                    "-vcodec", "webp",
                    "-vf", "fps=" + fps + ","
                            + "scale=512:512:force_original_aspect_ratio=decrease,"
                            + "pad=512:512:-1:-1:color=black@0",
                    "-quality", qscale, "-loop", "0", destPath
            };
        }
        return commands;
    }
    /**
     * The toast appears before the insert runs. insert returns the new row id, or -1 when the
     * insert fails.
     */
    private long insertStickerRecord(long packId, String fileName) {
        final ContentValues values = new ContentValues();
        values.put("packId", packId);
        values.put("imagefile", fileName);
        packHelper.showToast(getString(R.string.sticker_created));
        return database.insert("stickers", null, values);
    }
    private void initiate() {
        // The settings, the database and the storage helper come first because loading the pack
        // and the stickers needs them.
        appContext = getApplicationContext();
        activity = this;
        prefs = new SettingsStore(appContext);
        dbHelper = new StickerDatabaseHelper(appContext);
        database = dbHelper.getWritableDatabase();
        packHelper = new StorageHelper(activity);
        progressLabel = getString(R.string.preparing);
        sessionToken = prefs.getAuthorizationToken();

        setupToolbar();
        loadPackFromIntent();
        // packIdentifier must be set after loadPackFromIntent and before anything builds paths
        // from it; the tg folder sits inside the pack's folder.
        packIdentifier = stickerPack.identifier;
        telegramDirPath = packIdentifier + "/tg";

        bindViews();
        progressDialog = new DownloadProgressDialog(activity, R.style.DownloadDialog);
        // Whether the Telegram and sticker-world options appear depends on the stored settings.
        actionSheet = new PackOptionsBottomSheet(prefs.isTelegramStickerCreateEnabled(), prefs.isSendStickerEnabled(), true, new PackOptionsBottomSheet.PackOptionsListener() {
            @Override
            public void onShare() {
                checkAndSharePack();
            }

            @Override
            public void onAddToWhatsApp() {
                addToWhatsApp();
            }

            @Override
            public void onSendToStickerWorld() {
                // The token is read again here, so a login made after this screen opened takes
                // effect; an empty token opens the login screen instead.
                sessionToken = prefs.getAuthorizationToken();
                if (!sessionToken.isEmpty()) {
                    sendToStickerWorld();
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onAddToTelegram() {
                addToTelegram();
            }
        });
        sendButton.setOnClickListener(button ->onActionButtonClicked(button));
        // The stickers are loaded before the adapter is built, because the adapter is given
        // stickerPack.getStickers().
        loadStickersFromDb();
        setupStickerGrid();
        // The automatic Telegram add runs before the launchers below are registered, which is fine
        // because it does not use them.
        if (addToTelegramOnStart) addToTelegram();

        customGifLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> onStickerAdded(res));
        gifPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> onGifPickerResult(res));
        pickVideoResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> onVideoPickerResult(res));
        trimVideoResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> onTrimResult(res));
        // The callback is global in FFmpegKit, so another screen can replace it; onStickerAdded
        // sets it back.
        FFmpegKitConfig.enableLogCallback(this::onFfmpegLog);
    }
    private void setupStickerGrid() {
        // Reuses the GridLayoutManager the layout already attached to the RecyclerView.
        GridLayoutManager layoutManager = (GridLayoutManager) stickerRecycler.getLayoutManager();
        stickerRecycler.setLayoutManager(layoutManager);
        stickerAdapter = new StickerAdapter(appContext, packIdentifier, stickerPack.getStickers(), new StickerAdapter.StickerListener() {
            @Override
            public void onAddSticker() {
                // Keeps packs at 30 stickers. Animated packs offer the GIF, video and
                // frame-by-frame choices, and still packs open the sticker editor directly.
                if (stickers.size() < 30) {
                    if (isAnimatedPack) {
                        showAddStickerChooser();
                    }else {
                        addNewSticker();
                    }
                } else packHelper.showToastResource(R.string.max_pack_sticker_count);
            }

            @Override
            public void onStickerSelected(int pos) {
                if (packHelper.hasStoragePermission(activity)) {
                    Sticker sticker = stickers.get(pos);
                    String fileName = sticker.fileName;
                    String filePath = packHelper.getSubdirectoryPath(packIdentifier) + fileName;
                    StickerDetailsDialog2 dialog = new StickerDetailsDialog2(
                            activity,
                            R.style.Theme_AppCompat_Light_Dialog_Alert,
                            filePath,
                            !stickerPack.animatedStickerPack,
                            true,
                            true ,
                            !stickerPack.animatedStickerPack,
                            new StickerDetailsDialog2.StickerDetailsListener() {
                        @Override
                        public void onCopy(String imagePath) {
                            // Stickers of a pack downloaded from Telegram can't be copied, edited
                            // or removed; they only show a message.
                            if (!stickerPack.isDownloadedFromTelegram) {
                                if (stickers.size() < 30)
                                    duplicateSticker(pos);
                                else
                                packHelper.showToastResource(R.string.max_pack_sticker_count);
                            } else {
                                    packHelper.showToastResource(R.string.uneditable_downloaded_telegram_sticker);
                            }
                        }

                        @Override
                        public void onEdit() {
                            if (!stickerPack.isDownloadedFromTelegram) {
                                // Stored before the launch so that the result handler for request
                                // code 2 knows which sticker to unmark and flag as edited.
                                editedPosition = pos;
                                Intent intent = new Intent(activity, StickerManagerActivity.class);
                                intent.putExtra("launchType", 2);
                                intent.putExtra("stickerName", fileName);
                                intent.putExtra("stickerId", stickerPack.getStickers().get(pos).id);
                                intent.putExtra("isAddedToTelegram", stickerPack.getStickers().get(pos).isAddedToTelegram);
                                intent.putExtra("sticker", sticker);
                                intent.putExtra("stickerPack", stickerPack);
                                startActivityForResult(intent, 2);
                            } else {
                                packHelper.showToastResource(R.string.uneditable_downloaded_telegram_sticker);
                            }
                        }

                        @Override
                        public void onSet(String filePath) {
                            setPackIcon(filePath);
                        }

                        @Override
                        public void onRemove() {
                            if (!stickerPack.isDownloadedFromTelegram) {
                                confirmRemoveSticker(pos);
                            } else {
                                    packHelper.showToastResource(R.string.uneditable_downloaded_telegram_sticker);
                            }
                        }

                    });
                    dialog.show();
                } else {
                    packHelper.showStoragePermissionDialog(activity);
                }
            }
        });
        stickerRecycler.setAdapter(stickerAdapter);
    }
    private void bindViews() {
        stickerRecycler = findViewById(R.id.recycler_view);
        sendButton = findViewById(R.id.send_btn);
    }
    private void confirmRemoveSticker(int position) {
        // Removal starts only from the positive button; the position was captured when the sticker
        // was tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.remove_sticker_dialog_title)
                .setMessage(R.string.remove_sticker_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.remove, (dialog, which) -> removeSticker(stickerPack, position))
                .setNegativeButton(R.string.decline, (dialog, which) -> dialog.cancel());
        builder.show();
    }
    private void showAddStickerChooser(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select);
        // The options map to indexes 0 for GIF, 1 for video and 2 for frame by frame; the GIF and
        // video choices both open the same gallery activity.
        builder.setItems(new String[]{getString(R.string.gif_to_sticker), getString(R.string.video_to_sticker), getString(R.string.frame_by_frame_sticker)}, (dialogInterface, index) -> {
            Intent galleryIntent = new Intent(activity, GalleryActivity.class);
            // The default is false, so only the GIF choice asks the gallery for GIFs.
            galleryIntent.putExtra("isGifPicker", false);
            switch (index) {
                case 0:
                    galleryIntent.putExtra("isGifPicker", true);
                    gifPickerLauncher.launch(galleryIntent);
                    break;
                case 1:
                    pickVideoResultLauncher.launch(galleryIntent);
                    break;
                case 2:
                    // This name is stored without an extension, and onStickerAdded appends ".webp"
                    // after a successful result.
                    newStickerFileName = packHelper.nextStickerFileName(stickers, packIdentifier);
                    customGifLauncher.launch(new Intent(activity, NewCustomGifActivity.class).putExtra("identifier", packIdentifier).putExtra("newStickerName", newStickerFileName));
                    break;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

//endregion

}
