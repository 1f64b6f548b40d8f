/*
 * Runs the app's main screen: a bottom bar of image buttons swaps fragments into one frame, and
 * setup, called once from onCreate, wires the buttons, asks for storage permission and starts
 * background work. That work fetches ad and feature preferences from the server into
 * SettingsStore, unpacks the bundled stuff.zip asset, and initializes the push and ad SDKs. A VIEW
 * intent with the stickersaz scheme carries a Base64 JSON pack that opens PackDetailsActivity. Any
 * other VIEW data is treated as a shared pack archive, which is copied, unpacked into a temp
 * directory, validated, checked against the packs table, then extracted into the pack's own
 * directory and saved. setup must run before every other method, since they all use appContext,
 * activity and storage.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pushpole.sdk.PushPole;

import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusInitListener;
import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in setup; used wherever a context must outlive the screen: database helpers,
     * SettingsStore and the push SDK.
     */
    private Context appContext;
    /**
     * Always this once setup has run; lambdas and anonymous classes use it as the Activity for
     * dialogs and intents.
     */
    private Activity activity;
    private StorageHelper storage;

    /**
     * The bottom-bar buttons. createBtn opens a new activity, while for the other four the
     * activated state marks the current tab, and each tab switch leaves exactly one of them
     * activated.
     */
    private ImageView createBtn;
    private ImageView homeBtn;
    private ImageView searchBtn;
    private ImageView favoriteBtn;
    private ImageView userBtn;

    /**
     * The ids resolve against activity_main, so this must run after setContentView; setup calls it
     * before any listener is attached.
     */
    private void findViews() {
        homeBtn = findViewById(R.id.home_btn);
        createBtn = findViewById(R.id.create_btn);
        favoriteBtn = findViewById(R.id.favorite_btn);
        searchBtn = findViewById(R.id.search_btn);
        userBtn = findViewById(R.id.user_btn);
    }

    /**
     * The dialog and id parameters are unused; they only match DialogInterface.OnClickListener so
     * a method reference can be passed.
     */
    private void rateApp(DialogInterface dialog, int id) {
        storage.openAppOnPlayStore();
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * A new dialog is built on every back press: confirm finishes the activity, decline cancels
     * the dialog and rate opens the store page through StorageHelper.
     */
    private void showExitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle(R.string.exit)
                .setMessage(R.string.exit_msg)
                .setPositiveButton(R.string.confirm, this::exitApp)
                .setNegativeButton(R.string.decline, MainActivity::cancelDialog)
                .setNeutralButton(R.string.rate, this::rateApp);

        alertDialog.show();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The default back action never runs, so the activity closes only through the dialog's confirm
     * button.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * replace removes whatever fragment is in frame_layout, so tabs never stack; with no back
     * stack entry, back always reaches onBackPressed instead of popping a tab.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frame_layout, fragment).commit();
    }

    /**
     * Success and failure are only logged, so a failed ad network never stops startup; the consent
     * call runs right away without waiting for either callback.
     */
    private void initTapsell() {
        // initialize tapsell
        TapsellPlus.initialize(this, getString(R.string.tapsell_key) , new TapsellPlusInitListener() {
            @Override
            public void onInitializeSuccess(AdNetworks adNetworks) {
                Log.d("onInitializeSuccess", adNetworks.name());
            }

            @Override
            public void onInitializeFailed(AdNetworks adNetworks, AdNetworkError adNetworkError) {
                Log.e("onInitializeFailed", "ad network: " + adNetworks.name() + ", error: " + adNetworkError.getErrorMessage());
            }
        });
        TapsellPlus.setGDPRConsent(this, true);
    }

    /**
     * Entry names are appended to stuffPath as they stand, so an entry "a/b.png" is written to
     * stuffPath + "a/b.png". Directories are created as needed, and each run rewrites every file
     * because FileOutputStream truncates it.
     */
    private void extractStuffZip() {

        InputStream zipStream = null;
        try {
            zipStream = getResources().getAssets().open("stuff.zip");
        } catch (IOException e) {
            e.printStackTrace();
        }

        StorageHelper storageHelper = new StorageHelper(appContext);
        String stuffPath = storageHelper.getSubdirectoryPath("stuff");
        ZipInputStream zipIs = new ZipInputStream(zipStream);
        ZipEntry zipEntry;
        try {
            while ((zipEntry = zipIs.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                File innerFile = new File(stuffPath + zipEntryName);

                // Zip directory entries end with "/", and they have no data to copy.
                if (zipEntryName.endsWith("/")) {
                    innerFile.mkdirs();
                } else {

                    // An entry's parent folders may appear later in the archive or not at all, so
                    // they are created before the file is opened.
                    File parent = innerFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(innerFile);
                    byte[] bufferByte = new byte[1024];
                    int length;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each file gets only its own bytes.
                    while ((length = zipIs.read(bufferByte)) >= 0) {
                        fileOutputStream.write(bufferByte, 0, length);
                    }
                    fileOutputStream.close();
                }
            }
            if (zipStream != null) {
                zipStream.close();
            }
            zipIs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The unpacking runs off the main thread so startup isn't blocked; nothing waits for it or
     * reports when it ends.
     */
    private void extractStuffInBackground() {
        new Thread(this::extractStuffZip).start();
    }

    /**
     * Returns true when at least one row in packs has this identifier. The value is bound through
     * "?", so characters in the identifier can't change the query; each call opens and closes its
     * own helper.
     */
    private boolean isPackAdded(String packIdentifier) {
        boolean isAdded = false;
        StickerDatabaseHelper databaseHelper = new StickerDatabaseHelper(appContext);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Query the database to check if a pack with the provided identifier exists
        String query = "SELECT _id FROM packs WHERE identifier = ?";
        Cursor cursor = db.rawQuery(query, new String[]{packIdentifier});

        // If the cursor has at least one row, the pack already exists
        if (cursor.moveToNext()) {
            isAdded = true;
        }

        // Close the cursor and the database
        cursor.close();
        databaseHelper.close();
        db.close();

        return isAdded;
    }

    /**
     * Copies in 8 KB chunks and overwrites any file already at destinationPath; an IOException is
     * logged and reported as false, which the caller turns into an error.
     */
    private boolean copyUriToFile(Uri sourceUri, String destinationPath) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceUri);
            File destinationFile = new File(destinationPath);
            OutputStream outputStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            inputStream.close();
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The steps run in order: copy the shared URI to a temp zip, unpack it to read contents.json,
     * validate, check for a duplicate, and only then extract the archive into the pack's own
     * directory. Success hands the pack to the details screen and the database; any failure shows
     * an error dialog and removes the temp files.
     */
    private void importSharedPack(){
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.importing_shared_pack));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Copying, unpacking and the database query run on a worker thread, so the progress dialog
        // draws; the details screen, the toast and the error dialog go back to the UI thread.
        new Thread(() -> {
            boolean errorOccurred = false;
            // The generic message is the default; the duplicate and invalid cases replace it with
            // a specific one.
            String errorMsg = getString(R.string.importing_shared_pack_error);

            String tempDir = storage.getTempDirectory();
            // These paths are fixed, so every import writes to the same temp zip and folder.
            String tempStickerPackPath = tempDir + "/tempSharedPack.zip";
            String tempSharedPackDir = tempDir + "/tempSharedPack";
            String contentsPath = tempSharedPackDir + "/" + "contents.json";

            Uri receivedUri = getIntent().getData();

            // A failed copy or unpacking must not go on with the files an earlier import left.
            errorOccurred = !copyUriToFile(receivedUri, tempStickerPackPath);

            try {
                ZipFile zipExtractor = new ZipFile(tempStickerPackPath);
                zipExtractor.extractAll(tempSharedPackDir);
            } catch (ZipException e) {
                e.printStackTrace();
                errorOccurred = true;
            }

            // pack stays null when contents.json is missing or unreadable, and the check below
            // then takes the generic error branch.
            StickerPack pack = null;
            try {
                pack = PackJsonReader.readPack(new FileInputStream(new File(contentsPath)));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The identifier becomes a directory name under storage, so it must be a single path
            // segment: "cats" passes, while "a/b", ".." or an empty name fails.
            if (!errorOccurred && pack != null && isSingleDirectoryName(pack.identifier)){
                // The outcome is read back through the static isValid and getErrorMessage, so
                // those calls must follow validate for this same pack.
                PackValidator.validate(appContext, pack);

                if (PackValidator.isValid()) {
                    if (!isPackAdded(pack.identifier)) {
                        try {
                            String subDirPath =  storage.getSubdirectoryPath(pack.identifier);
                            // The archive is extracted a second time from the temp zip, now into
                            // the pack's own directory, so the installed copy holds every entry,
                            // not only contents.json.
                            ZipFile zipExtractor = new ZipFile(tempStickerPackPath);
                            zipExtractor.extractAll(subDirPath);
                        } catch (ZipException e) {
                            e.printStackTrace();
                            errorOccurred = true;
                        }

                        if (!errorOccurred) {
                            Intent intent = new Intent(activity, DownloadedPackDetailsActivity.class);
                            intent.putExtra("importedPack", true);
                            intent.putExtra("stickerPack", pack);
                            // pack is reassigned above, so the lambda needs this effectively final
                            // copy.
                            StickerPack importedPack = pack;

                            runOnUiThread(() -> {
                                startActivity(intent);

                                // savePackToDatabase starts its AsyncTask here on the UI thread,
                                // after the details screen has been started.
                                savePackToDatabase(importedPack);

                                progressDialog.dismiss();
                                storage.showToastResource(R.string.pack_imported_successfully);
                            });
                        }
                    } else {
                        errorOccurred = true;
                        errorMsg = getString(R.string.this_pack_added_already);
                    }

                } else {
                    errorOccurred = true;
                    errorMsg = PackValidator.getErrorMessage();
                }
            } else {
                errorOccurred = true;
            }


            // The temp files are cleared only on this error path; a successful import leaves them
            // until the next one overwrites them.
            if (errorOccurred){
                progressDialog.cancel();
                // errorMsg is reassigned above, so the lambda needs this effectively final copy.
                String message = errorMsg;

                runOnUiThread(() -> {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                    alertDialog.setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.close, MainActivity::dismissDialog);

                    alertDialog.show();
                });

                clearTempSharedPack();
            }
        }).start();
    }

    /**
     * Nothing to do here: an AlertDialog dismisses itself when one of its buttons is clicked.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {

    }

    /**
     * Rejects null, empty, "." and "..", and any name containing "/", "\" or a NUL character, so
     * the name can't leave its parent directory.
     */
    private static boolean isSingleDirectoryName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Decodes Base64 to UTF-8 text, parses it as a JSONObject and then maps it with Gson. Bad
     * Base64 (IllegalArgumentException), text that isn't a JSON object, or a shape Gson can't map
     * all return null.
     */
    private StickerPack parseStickerPack(String jsonStringBase64) {

        StickerPack pack = null;
        try {
            byte[] decodedBytes = Base64.decode(jsonStringBase64, Base64.DEFAULT);
            String jsonString = new String(decodedBytes, StandardCharsets.UTF_8);

            JSONObject jsonObject = new JSONObject(jsonString);
            Gson gson = new Gson();
            pack = gson.fromJson(jsonObject.toString(), StickerPack.class);

        } catch (JSONException | IllegalArgumentException | JsonParseException e) {
            e.printStackTrace();
        }
        return pack;
    }

    private void openPackDetails(Intent intent) {
        String jsonStringBase64 = intent.getData().toString().replaceFirst("stickersaz://", "");
        StickerPack pack = parseStickerPack(jsonStringBase64);

        Intent packDetailsIntent = new Intent(activity, PackDetailsActivity.class);
        packDetailsIntent.putExtra("stickerPack", pack);
        startActivity(packDetailsIntent);
    }

    /**
     * Deletes the unpacked pack folder first, then the whole temp directory.
     */
    private void clearTempSharedPack() {
        String tempDir = storage.getTempDirectory();
        storage.deleteDirectory(tempDir + "tempSharedPack");
        storage.deleteDirectory(tempDir);
    }

    /**
     * Only ACTION_VIEW intents are handled; others open the normal home screen. The Handler is
     * created on the main thread, so each delayed call runs there 500 ms later, after setup has
     * finished.
     */
    private void handleIncomingIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {

            if (intent.getScheme() != null && intent.getScheme().equalsIgnoreCase("stickersaz")) {
                new Handler().postDelayed(() -> handleDeepLink(intent), 500);
            } else {
                new Handler().postDelayed(this::importSharedPackFallback, 500);
            }

        }
    }

    private void handleDeepLink(Intent intent) {
        openPackDetails(intent);
    }

    private void importSharedPackFallback() {
        importSharedPack();
    }

    /**
     * The context fields come first because every later call uses them, and findViews must come
     * before the listeners are set.
     */
    private void setup(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        activity = this;
        storage = new StorageHelper(activity);
        findViews();

        if (!storage.hasStoragePermission(activity)) {
            storage.showStoragePermissionDialog(activity);
        }

        // A screen recreated after a rotation has handled its intent already.
        if (savedInstanceState == null) {
            handleIncomingIntent();
        }

        // The home tab is shown first and its button activated, just as showHomeTab would do.
        showFragment(new ExploreFragment());

        homeBtn.setActivated(true);

        createBtn.setOnClickListener(this::openCreate);
        homeBtn.setOnClickListener(this::showHomeTab);
        searchBtn.setOnClickListener(this::showSearchTab);
        userBtn.setOnClickListener(this::showUserTab);
        favoriteBtn.setOnClickListener(this::showFavoritesTab);

        fetchAdPrefs();

        PushPole.initialize(appContext, false);

        extractStuffInBackground();

        initTapsell();
    }

    private void openCreate(View v) {
        startActivity(new Intent(activity, CreateActivity.class));
    }

    /**
     * Each tab builds a new fragment on every click, so a fragment's state isn't kept between
     * switches.
     */
    private void showHomeTab(View v) {
        showFragment(new ExploreFragment());

        homeBtn.setActivated(true);
        searchBtn.setActivated(false);
        favoriteBtn.setActivated(false);
        userBtn.setActivated(false);

    }

    private void showSearchTab(View v) {
        showFragment(new SearchFragment());

        homeBtn.setActivated(false);
        searchBtn.setActivated(true);
        favoriteBtn.setActivated(false);
        userBtn.setActivated(false);
    }

    private void showUserTab(View v) {
        showFragment(new UserFragment());

        homeBtn.setActivated(false);
        searchBtn.setActivated(false);
        favoriteBtn.setActivated(false);
        userBtn.setActivated(true);
    }

    private void showFavoritesTab(View v) {
        showFragment(new FavoritePacksFragment());

        homeBtn.setActivated(false);
        searchBtn.setActivated(false);
        favoriteBtn.setActivated(true);
        userBtn.setActivated(false);
    }

    /**
     * Sends a GET to the server address + "/v6/main/get_prefs" and expects {"result": {the boolean
     * flags, "ads": {"ad_filename", "ad_link"}}}. The setters run in order, so a missing key
     * throws partway through and keeps only the values saved before it. The task's result is
     * always false and is never read.
     */
    private void fetchAdPrefs() {
        OkHttpClient httpClient = new OkHttpClient();
        final Request req = new Request.Builder()
                .url(new SettingsStore(appContext).getServerAddress() + "/v6/main/get_prefs").build();
        AsyncTask<Void, Integer, Boolean> adsPrefsTask = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Response httpResponse = httpClient.newCall(req)
                            .execute();
                    if (httpResponse != null && httpResponse.isSuccessful()) {
                        // A response body can be read only once, so it is read into a string and
                        // parsed from there.
                        JSONObject resultObj = new JSONObject(httpResponse.body().string()).getJSONObject("result");
                        SettingsStore settings = new SettingsStore(appContext);
                        settings.setAdShowEnabled(resultObj.getBoolean("is_ad_show_enabled"));
                        settings.setLocalAdShowEnabled(resultObj.getBoolean("is_local_ad_enabled"));
                        settings.setGooglePlayInterstitialAdShowEnabled(resultObj.getBoolean("is_google_play_Interstitial_ad_enabled"));
                        settings.setCafeBazaarInterstitialAdShowEnabled(resultObj.getBoolean("is_cafe_bazaar_Interstitial_ad_enabled"));
                        settings.setSendStickerEnabled(resultObj.getBoolean("is_send_sticker_enabled"));
                        settings.setShortenedStatisticsEnabled(resultObj.getBoolean("is_shortened_statistics_enabled"));
                        settings.setTelegramStickerCreateEnabled(resultObj.getBoolean("is_telegram_sticker_create_enabled"));

                        JSONObject ads = resultObj.getJSONObject("ads");

                        settings.setAdFilename(ads.getString("ad_filename"));
                        settings.setAdLink(ads.getString("ad_link"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        adsPrefsTask.execute();
    }
    /**
     * The insert runs on an AsyncTask thread; data[0] is the pack passed to execute.
     */
    private void savePackToDatabase(StickerPack pack) {
        new AsyncTask<StickerPack, Void, Void>() {
            StickerDatabaseHelper dbHelper;
            SQLiteDatabase db;
            @Override
            protected Void doInBackground(StickerPack... data) {
                dbHelper = new StickerDatabaseHelper(appContext);
                db = dbHelper.getWritableDatabase();
                long insertedPackId = StickerDatabaseHelper.insertDownloadedPack(db, data[0]);

                if (insertedPackId > 0) {
                    db.close();
                    dbHelper.close();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
            }
        }.execute(pack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated layout uses
        // AppTheme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setup(savedInstanceState);

    }

    /**
     * The result is only forwarded to super; no grant is handled in this class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
