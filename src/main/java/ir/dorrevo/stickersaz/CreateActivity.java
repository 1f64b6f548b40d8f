/*
 * Lists the user's own sticker packs and lets the user create, open, edit and remove them. On
 * creation it reads the packs table into the shared stickerPacks list, and the adapter draws that
 * same list, so every later change edits the list and then notifies the adapter. Packs come from
 * four places: the new-pack dialog, the import activity result, broadcasts from the magic-pack
 * flow, and edits returned by the pack manager. An incoming view link stores a Telegram user id
 * and reopens the pack saved as pending. Removing a pack may first ask the server to delete the
 * Telegram set, and then deletes rows, folders and the stored index entry.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CreateActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used wherever an Activity context is needed, for
     * dialogs and explicit intents.
     */
    private Activity hostActivity;
    private PackListAdapter adapter;
    private StorageHelper storage;
    private SettingsStore prefs;
    private Context appContext;
    private RecyclerView recyclerView;
    private LoadErrorView errorView;
    /**
     * Shared with the adapter and read by index from several callbacks, so entries must only be
     * added, removed or replaced together with an adapter notification.
     */
    private List<StickerPack> stickerPacks = new ArrayList<>();
    private ActivityResultLauncher<Intent> telegramImportLauncher;
    /**
     * Index into stickerPacks of the pack last opened in the pack manager, or of the pending pack
     * found while loading; -1 means none. onActivityResult writes the edited pack back at this
     * index.
     */
    private int selectedPosition = -1;
    private StickerDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Database id of the pack stored as pending in the settings; loadPacksFromDatabase compares
     * each row's id against it to fill selectedPosition.
     */
    private long pendingPackId = -1;

    private MagicPackReceiver magicPackReceiver;

    /**
     * Response id and container of the banner reported by the adapter, kept so onDestroy can
     * destroy that banner.
     */
    private String bannerId = null;
    private ViewGroup bannerContainer;

    /**
     * Handles the UPDATE_PACK_LIST local broadcast registered in onCreate by putting the pack from
     * the "magicStickerPack" extra at the top of the list.
     */
    private class MagicPackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StickerPack newStickerPack = intent.getParcelableExtra("magicStickerPack");
            stickerPacks.add(0, newStickerPack);
            adapter.notifyItemInserted(0);
            // The list has just grown, so this switches from the empty-state view back to the
            // list.
            if (stickerPacks.size() > 0) {
                showPackList();
            }
        }
    }
    
    /**
     * Builds the new-pack dialog: name and publisher fields plus a radio group choosing static,
     * animated, magic or import from Telegram.
     */
    private void showNewPackDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
        dialogBuilder.setTitle(R.string.new_sticker_pack);
        dialogBuilder.setCancelable(true);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.new_sticker_pack_dialog_layout, null);
        dialogBuilder.setView(dialogView);
        EditText packNameEt = dialogView.findViewById(R.id.name_edit_text);
        EditText publisherNameEt = dialogView.findViewById(R.id.publisher_edit_text);
        RadioGroup packTypeRadioGroup = dialogView.findViewById(R.id.pack_type_rg);
        // The name and publisher fields are disabled while the Telegram import option is checked,
        // because that path does not use them.
        packTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            updatePackFieldsEnabled(packNameEt, publisherNameEt, group, checkedId);
        });
        // Empty handlers only create the buttons; the real confirm action is attached after show()
        // below.
        dialogBuilder.setPositiveButton(R.string.confirm, (dialog, id) -> {
        });
        dialogBuilder.setNegativeButton(R.string.decline, (dialog, id) -> {
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // Attaching the listener to the button itself keeps the dialog open when validation fails,
        // since createPackFromDialog then returns without dismissing it. getButton only returns
        // the button once the dialog has been shown, so this call must come after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
                createPackFromDialog(packNameEt, publisherNameEt, packTypeRadioGroup, dialog, view));
    }

    /**
     * Reads the checked id from the group rather than from the checkedId argument, so it reflects
     * the group's current state.
     */
    private static void updatePackFieldsEnabled(EditText nameEditText, EditText publisherEditText,
                                                RadioGroup packTypeRadioGroup, int checkedId) {
        boolean enabled = packTypeRadioGroup.getCheckedRadioButtonId() != R.id.add_from_telegram_pack_rb;
        nameEditText.setEnabled(enabled);
        publisherEditText.setEnabled(enabled);
    }

    /**
     * Validates the dialog input, dismisses the dialog, then branches on the checked pack type.
     */
    private void createPackFromDialog(EditText packNameEt, EditText publisherNameEt,
                                       RadioGroup packTypeRadioGroup, AlertDialog dialog, View view) {
        String packName = packNameEt.getText().toString();
        String publisherName = publisherNameEt.getText().toString();
        // A blank or whitespace-only name or publisher is rejected for every type except Telegram
        // import, which ignores both fields.
        if (packName.trim().isEmpty() || publisherName.trim().isEmpty()) {
            if (packTypeRadioGroup.getCheckedRadioButtonId() != R.id.add_from_telegram_pack_rb) {
                storage.showToast(getString(R.string.new_sticker_pack_error));
                return;
            }
        }
        dialog.dismiss();
        switch (packTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.static_pack_rb:
            case R.id.animated_pack_rb:
                ContentValues values = new ContentValues();
                String newIdentifier = String.valueOf(System.currentTimeMillis()); // use timestamp as a unique identifier
                // The timestamp string serves as the identifier, the initial imageDataVersion and
                // the name of the pack's folder.
                values.put("identifier", newIdentifier);
                values.put("name", packName);
                values.put("publisher", publisherName);
                values.put("imageDataVersion", newIdentifier);
                boolean isAnimated = packTypeRadioGroup.getCheckedRadioButtonId() == R.id.animated_pack_rb;
                if (isAnimated)
                    values.put("animatedStickerPack", 1);
                // insert a row, which returns the new row's primary key value.
                long newRowId = database.insert("packs", null, values);
                // SQLiteDatabase.insert returns -1 on failure. In that case nothing is added to
                // the list and no toast is shown, although the dialog has already closed.
                if (newRowId > 0) {
                    StickerPack stickerPack = new StickerPack(newRowId, newIdentifier,
                            packName, publisherName, newIdentifier, false, "",
                            "", "", "", "", false, null, 0, 0, false,
                            isAnimated, "PACK", null);
                    stickerPacks.add(0, stickerPack);
                    new File(new StorageHelper(this.appContext).getSubdirectoryPath(newIdentifier))
                            .mkdir(); // create an empty directory for the newly created sticker pack.
                    // The new pack goes to index 0, matching the newest-first order that
                    // loadPacksFromDatabase gives through ORDER BY _id DESC.
                    adapter.notifyDataSetChanged();
                    storage.showToast(getString(R.string.new_sticker_pack_done));
                    showPackList();
                }
                break;
            // The magic pack is not created here; the name and publisher are passed on, and the
            // result comes back through MagicPackReceiver.
            case R.id.magic_pack_rb:
                Intent startMagicPackIntent = new Intent(hostActivity,
                        MagicPackListActivity.class);
                startMagicPackIntent.putExtra("packName", packName);
                startMagicPackIntent.putExtra("packPublisher", publisherName);
                startActivity(startMagicPackIntent);
                break;
            // The result is handled by onTelegramImportResult through the launcher registered in
            // onCreate.
            case R.id.add_from_telegram_pack_rb:
                telegramImportLauncher.launch(new Intent(hostActivity, DownloadFromTelegramActivity.class));
                break;
        }
    }

    private void onNewPackButtonClicked(View view) {
        showNewPackDialog();
    }

    /**
     * Adds the packs returned by the import activity and then may show an interstitial ad, which
     * is requested even when the import was cancelled.
     */
    private void onTelegramImportResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            List<StickerPack> downloadedStickerPacks = intent
                    .getParcelableArrayListExtra("stickerPackList");
            // Each pack is inserted at index 0, so the returned order is reversed: a result of [A,
            // B] leaves B first and A second at the top.
            for (StickerPack sp : downloadedStickerPacks)
                stickerPacks.add(0, sp);
            adapter.notifyDataSetChanged();
            showPackList();
        }
        if (prefs.isAdShowEnabled() && prefs.isGooglePlayInterstitialAdShowEnabled())
            showInterstitialAd();
    }

    /**
     * Appends one StickerPack per row of the packs table. It expects stickerPacks to be empty on
     * entry, so that the row counter i equals the list index.
     */
    private void loadPacksFromDatabase() {
        // Rows with is_download set are left out, so only packs made on this device are listed,
        // newest id first.
        Cursor cursor = database.rawQuery("SELECT * FROM packs WHERE is_download = 0 ORDER BY _id DESC", null);
        int i = 0;
        while(cursor.moveToNext()) {
            long id = cursor.getLong(
                    cursor.getColumnIndexOrThrow("_id")
            );
            // With rows whose ids are 9, 7 and 3 and a pendingPackId of 7, selectedPosition
            // becomes 1.
            if (pendingPackId == id)
                selectedPosition = i;
            i++;
            String identifier = cursor.getString(
                    cursor.getColumnIndexOrThrow("identifier")
            );
            String packName = cursor.getString(
                    cursor.getColumnIndexOrThrow("name")
            );
            String publisherName = cursor.getString(
                    cursor.getColumnIndexOrThrow("publisher")
            );
            boolean isTelegramSet = cursor.getInt(
                    cursor.getColumnIndexOrThrow("isTelegramSet")
            ) > 0;
            String telegramSetName = cursor.getString(
                    cursor.getColumnIndexOrThrow("telegramSetName")
            );
            boolean isCreatedStickerSet = cursor.getInt(
                    cursor.getColumnIndexOrThrow("isCreatedStickerSet")
            ) > 0;
            boolean isAnimatedStickerPack = cursor.getInt(
                    cursor.getColumnIndexOrThrow("animatedStickerPack")
            ) > 0;
            boolean isDownloadedFromTelegram = cursor.getInt(
                    cursor.getColumnIndexOrThrow("isDownloadedFromTelegram")
            ) > 0;
            StickerPack stickerPack = new StickerPack(id, identifier, packName, publisherName,
                    isAnimatedStickerPack, isCreatedStickerSet, isTelegramSet, telegramSetName, isDownloadedFromTelegram);
            stickerPacks.add(stickerPack);
        }
        cursor.close();
    }

    /**
     * Attaches a vertical list and an adapter that draws stickerPacks, taking its ad settings from
     * prefs.
     */
    private void setupPackList() {
        recyclerView = findViewById(R.id.packs_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(hostActivity);
        recyclerView.setLayoutManager(layoutManager);
        // The listener below gives the adapter its callbacks for opening a pack, reporting a shown
        // banner, and removing a pack.
        adapter = new PackListAdapter(hostActivity, stickerPacks,
                prefs.isAdShowEnabled(), prefs.isLocalAdShowEnabled(), prefs.getAdFilename(),
                prefs.getAdLink(), new PackListAdapter.PackActionListener() {
            @Override
            public void onPackClick(int position) {
                // Remembered so that onActivityResult can replace this entry with the edited pack.
                selectedPosition = position;
                Intent intent = new Intent(hostActivity, PackManagerActivity.class);
                intent.putExtra("stickerPack", stickerPacks.get(position));
                // Request code 1 is the one onActivityResult checks for; the deep-link path in
                // onCreate uses the same code.
                startActivityForResult(intent, 1);
            }

            @Override
            public void onAdShown(String responseId, ViewGroup viewGroup) {
                bannerId = responseId;
                bannerContainer = viewGroup;
            }

            @Override
            public void onRemoveClick(int position) {
                // Removal needs storage permission because it deletes the pack's folders; without
                // permission only the permission dialog is shown.
                if (storage.hasStoragePermission(hostActivity)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.remove_pack_dialog_layout, null);
                    dialogBuilder.setView(dialogLayout);
                    // The dialog is not cancelable, so it can only be closed with one of its two
                    // buttons.
                    dialogBuilder.setTitle(R.string.remove_pack_dialog_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.remove, (dialog, id) -> confirmRemovePack(dialogLayout, position, dialog, id))
                            .setNegativeButton(R.string.decline, (dialog, id) -> dismissDialog(dialog, id));
                    dialogBuilder.show();
                }
                else
                    storage.showStoragePermissionDialog(hostActivity);
            }

            private void dismissDialog(DialogInterface dialog, int ignoredId) {
                dialog.cancel();
            }

            private void confirmRemovePack(View dialogLayout, int position, DialogInterface dialog, int id) {
                CheckBox removeTelegramSetCheckBox = dialogLayout.findViewById(R.id.remove_telegram_set_cb);
                // The checkbox in the dialog decides whether the server is asked to delete the
                // matching Telegram set.
                removePack(stickerPacks.get(position), position, removeTelegramSetCheckBox.isChecked());
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Removes a sticker pack alongside its stickers (both from database and from storage)
     * @param position position of the target pack inside the main list of sticker packs
     */
    private void removePack(StickerPack stickerPack, int position, boolean checkRemovePackFromTelegram) {
        // Shown from onPreExecute and dismissed at the end of onPostExecute, whatever the outcome.
        DownloadProgressDialog progressDialog =
                new DownloadProgressDialog(hostActivity, R.style.ProgressDialog, true);
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The network step runs only for a pack that was made into a Telegram set here,
                // was not downloaded from Telegram, and whose checkbox was ticked; in every other
                // case the background step returns true straight away.
                if (stickerPack.isCreatedStickerSet && !stickerPack.isDownloadedFromTelegram &&
                checkRemovePackFromTelegram) {
                    // The set name is built from "sm", the device id, the pack identifier and the
                    // suffix "_by_PackMakerBot".
                    String setName = "sm"+storage.getDeviceId()+stickerPack
                            .identifier+"_by_PackMakerBot";
                    OkHttpClient client = new OkHttpClient();
                    MultipartBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("name", setName)
                            .build();
                    Request request = new Request.Builder()
                            .url(prefs.getServerAddress() + "/v6/tg/delete_sticker_set")
                            .post(formBody)
                            .build();
                    // execute() blocks, which is why this runs in doInBackground.
                    // try-with-resources closes the response on every path.
                    try (Response response = client.newCall(request).execute()) {
                        if (response == null || !response.isSuccessful())
                            return false;
                        // The body must hold a "result" object, and both its "ok" and "result"
                        // flags must be true. Any other HTTP status, a parse failure or an I/O
                        // error yields false, and then nothing local is deleted.
                        JSONObject data = new JSONObject(response.body().string())
                                .getJSONObject("result");
                        return data.getBoolean("ok") && data.getBoolean("result");
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        return false;
                    }

                }
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                // Runs on the main thread, so the database, the list and the adapter are changed
                // here and not in the background step.
                if (isSuccessful) {
                    StickerPack pack = stickerPacks.get(position);
                    long id = pack.id;
                    String packIdentifier = pack.identifier;
                    // Sticker rows are deleted before their pack row. The files are removed only
                    // when the pack row itself was deleted.
                    database.delete("stickers",
                            "packId = ?",
                            new String[]{String.valueOf(id)});
                    int deletedRows = database.delete("packs",
                            "_id = ?",
                            new String[]{String.valueOf(id)});
                    if (deletedRows > 0) {
                        String packDirectory = storage.getSubdirectoryPath(packIdentifier);
                        // The Telegram copy lives in a sibling folder named after the pack
                        // folder's path with "tg" appended, and it is deleted before the pack
                        // folder.
                        String telegramPackDirectory = packDirectory + "tg";
                        storage.deleteDirectory(telegramPackDirectory);
                        storage.deleteDirectory(packDirectory);
                        stickerPacks.remove(position);
                        // Runs as its own background task, so the stored index may be updated
                        // after the toast has appeared.
                        removePackFromStore(packIdentifier);
                        adapter.notifyDataSetChanged();
                        storage.showToast(getString(R.string.remove_pack_done));
                    }
                    // Removing the last pack swaps the list for the empty-state message.
                    if (stickerPacks.size() == 0)
                        showEmptyState();
                } else
                    storage.showToastResource(R.string.error_occurred_try_again);
                progressDialog.dismiss();
            }

        }.execute();
    }

    /**
     * After deleting a sticker pack, remove it from the stored list of available packs.
     * If there is no more available pack left, the stored list is deleted instead.
     * @param targetPackIdentifier the identifier of the target sticker pack
     */
    private void removePackFromStore(final String targetPackIdentifier) {
        // Reads and rewrites the stored index off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                List<StickerPack> availablePacks = new ArrayList<>();
                // A null result from loadStickerPacks is treated as an empty index, which then
                // leads to deleteContentsFile below.
                if (storage.loadStickerPacks() != null)
                    availablePacks = storage.loadStickerPacks();
                // Only the first entry with a matching identifier is removed.
                for (int i = 0; i < availablePacks.size(); i++) {
                    if (availablePacks.get(i).identifier.equals(targetPackIdentifier)) {
                        availablePacks.remove(i);
                        break;
                    }
                }
                // The index is rewritten only while it still holds packs; otherwise the contents
                // file is deleted instead of leaving an empty index.
                if (availablePacks.size() > 0)
                    new PackJsonWriter().writePacksIndex(appContext, availablePacks);
                else
                    storage.deleteContentsFile();
                return null;
            }
        }.execute();
    }

    /**
     * Must run after onCreate has assigned recyclerView and errorView.
     */
    private void showPackList() {
        recyclerView.setVisibility(View.VISIBLE);
        errorView.hide();
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        errorView.setMessages(R.string.no_created_pack, R.string.create_new_pack_instruction);
        errorView.show();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if (responseCode == Activity.RESULT_OK)
            if (requestCode == 1)
                if (data != null) {
                    StickerPack stickerPackModified =
                            data.getParcelableExtra("editedStickerPack");
                    stickerPacks.set(selectedPosition, stickerPackModified);
                    adapter.notifyDataSetChanged();
                }
        if (prefs.isAdShowEnabled() && prefs.isGooglePlayInterstitialAdShowEnabled())
            showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        appContext = getApplicationContext();
        hostActivity = this;
        dbHelper = new StickerDatabaseHelper(appContext);
        // This single writable handle serves all inserts, queries and deletes in the activity and
        // is closed in onDestroy.
        database = dbHelper.getWritableDatabase();
        prefs = new SettingsStore(appContext);
        storage = new StorageHelper(hostActivity);
        magicPackReceiver = new MagicPackReceiver();
        // Registered for the activity's lifetime and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(magicPackReceiver, new IntentFilter("UPDATE_PACK_LIST"));
        errorView = findViewById(R.id.error_view);
        pendingPackId = prefs.getLastReadyToAddToTelegramPackId();
        setupToolbar();
        Button createNewPackButton = findViewById(R.id.new_pack_btn);
        createNewPackButton.setOnClickListener(this::onNewPackButtonClicked);
        loadPacksFromDatabase();
        // The adapter wraps the list loaded above; there is no separate copy.
        setupPackList();
        Intent incomingIntent = getIntent();
        String incomingAction = incomingIntent.getAction();
        incomingIntent.getExtras();
        // A view intent with the https or stickersaztgid scheme counts as a return from Telegram
        // carrying the user's id.
        if (incomingAction != null &&
                incomingAction.equalsIgnoreCase(Intent.ACTION_VIEW) &&
                incomingIntent.getScheme() != null &&
                (incomingIntent.getScheme().equalsIgnoreCase("https") ||
                incomingIntent.getScheme().equalsIgnoreCase("stickersaztgid"))) {
            String fullUrl = incomingIntent.getData().toString();
            // For example, a link ending in "a/b/42" gives the id "42".
            String telegramUserId = fullUrl.substring(fullUrl.lastIndexOf("/") + 1);
            // the Telegram user id is the last path segment of the incoming link
            prefs.setTelegramUserId(telegramUserId);
            // Set only when the pending pack id was found among the loaded rows. The stored
            // pending id is then reset to -1 so the pack is not reopened, and the pack manager is
            // asked to start adding it to Telegram.
            if (selectedPosition != -1) {
                prefs.setLastReadyToAddToTelegramPackId(-1);
                Intent intent = new Intent(hostActivity, PackManagerActivity.class);
                intent.putExtra("stickerPack", stickerPacks.get(selectedPosition));
                intent.putExtra("addToTelegramOnStart", true);
                startActivityForResult(intent, 1);
            } else
                storage.showToast("Not found sticker pack.");
        }
        // registerForActivityResult has to be called before the activity starts, so this happens
        // inside onCreate and before any launch from the dialog.
        telegramImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onTelegramImportResult);
        // With no created packs, the empty-state message replaces the list.
        if (stickerPacks.size() == 0)
            showEmptyState();
    }

    /**
     * Requests an interstitial for the zone id held in resources and shows it as soon as a
     * response id arrives. Errors and close events produce no visible effect.
     */
    private void showInterstitialAd() {
        TapsellPlus.requestInterstitialAd(hostActivity, getString(R.string.tapsell_interstitial_zone_id),
                new AdRequestCallback() {
                    @Override
                    public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                        super.response(tapsellPlusAdModel);
                        String responseId = tapsellPlusAdModel.getResponseId();
                        TapsellPlus.showInterstitialAd(hostActivity, responseId,
                                new AdShowListener() {
                                    @Override
                                    public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                                        super.onOpened(tapsellPlusAdModel);
                                    }

                                    @Override
                                    public void onClosed(TapsellPlusAdModel tapsellPlusAdModel) {
                                        super.onClosed(tapsellPlusAdModel);
                                    }

                                    @Override
                                    public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                                        super.onError(tapsellPlusErrorModel);
                                    }
                                });
                    }

                    @Override
                    public void error(String message) {
                    }
                });
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(appContext)
                .unregisterReceiver(magicPackReceiver);
        dbHelper.close();
        database.close();
        // bannerId stays null unless the adapter reported a shown banner.
        if (bannerId != null)
            TapsellPlus.destroyStandardBanner(this, bannerId, bannerContainer);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
