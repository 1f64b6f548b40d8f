/*
 * Lets the user personalise a template sticker pack, then saves it as a new pack in the database
 * and on disk. initialize reads "packName", "packPublisher" and a parcelled MagicPackModel from
 * the intent extras, then builds the grid. The grid's adapter reports entered names, color
 * requests and a shown banner back through its listener. The save menu action runs savePack only
 * after a name has been accepted. savePack inserts a pack row, then one sticker row and two
 * rendered image files per template sticker, saves the tray image, closes the screen and
 * broadcasts the new pack.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tapsell.plus.TapsellPlus;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class MagicPackManagerActivity extends AppCompatActivity {
    private Activity activity;
    private Context appContext;
    private StickerDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    private StorageHelper storage;

    private RecyclerView recyclerView;
    private MagicStickerListAdapter stickerAdapter;

    /**
     * Row id returned by the insert into "packs"; it stays 0 until savePack runs, and the sticker
     * loop only runs when it is positive.
     */
    private long packId;
    private String packName;
    /**
     * Creation time in milliseconds, set in initialize. It is stored as the identifier column,
     * used as the pack folder name and used as the prefix for sticker file names.
     */
    private String packIdentifier;
    private String packPublisher;
    private String packFolder;
    /**
     * "boy" and "girl" packs put one name into each caption; any other value puts in the boy name
     * and then the girl name.
     */
    private String packType;
    private List<MagicPackStickerModel> stickers;
    private SettingsStore preferences;

    /**
     * Only onNamesChanged sets this, and only to true. A later invalid submission leaves it true
     * and keeps the last accepted names.
     */
    private boolean nameSet;
    private String boyName;
    private String girlName;


    /**
     * Caption color for the saved files; applyColor keeps it equal to the adapter's preview color.
     */
    private int textColor = Color.BLACK;


    /**
     * Set when the adapter reports an opened banner; onDestroy releases the banner only when this
     * is non-null.
     */
    private String bannerAdId = null;
    private ViewGroup bannerContainer;

    /**
     * Hosts a CustomToolBar with a pushed color palette whose callback is applyColor; the dialog
     * stays open until Close is pressed.
     */
    private void showColorPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View picker = getLayoutInflater().inflate(R.layout.custom_toolbar_layout, null);

        CustomToolBar toolBar = picker.findViewById(R.id.custom_toolbar);
        toolBar.pushView(toolBar.createColorPalette(0, this::applyColor));

        builder.setView(picker);
        builder.setTitle(R.string.color_select).setCancelable(true).setPositiveButton(R.string.close, MagicPackManagerActivity::dismissDialog);
        builder.show();
    }

    /**
     * onPreExecute shows the progress dialog and doInBackground writes rows and files, publishing
     * a label built from the sticker count and the 1-based index. onPostExecute dismisses the
     * dialog, finishes the activity and announces the pack.
     */
    private void savePack() {
        new AsyncTask<Void, String, Void>() {
            DownloadProgressDialog progressDialog = new DownloadProgressDialog(activity, R.style.DownloadDialog);
            // Taken once when the task object is built and stored with the pack row.
            String imageDataVersion = String.valueOf(System.currentTimeMillis());

            @Override
            protected Void doInBackground(Void... voids) {
                // The helper and database are opened on the background thread; they are closed
                // only at the end of the branch where the pack insert succeeded.
                dbHelper = new StickerDatabaseHelper(appContext);
                database = dbHelper.getWritableDatabase();
                //Put pack name,identifier,publisher
                ContentValues values = new ContentValues();
                values.put("identifier", packIdentifier);
                values.put("name", packName);
                values.put("publisher", packPublisher);
                values.put("imageDataVersion", imageDataVersion);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure.
                packId = database.insert("packs", null, values);
                if (packId > 0) {
                    // One ContentValues is reused; both keys are overwritten on each pass before
                    // the insert.
                    ContentValues stickerDatabaseValues = new ContentValues();
                    // All sticker rows are committed together after the loop; the image files
                    // written inside the loop are not part of the transaction.
                    database.beginTransaction();
                    for (int i = 0; i < stickers.size(); i++) {
                        publishProgress(String.format(getString(R.string.creating_progress_label), stickers.size(), i + 1));
                        // Sticker numbers are 1-based: the third sticker (i = 2) gets number 3,
                        // and its PNG and WebP files share that base name.
                        String stickerFileName = storage.formatStickerFileName(packIdentifier, i + 1);
                        String webpFilename = stickerFileName + ".webp";
                        String pngFilename = stickerFileName + ".png";
                        //Put into database
                        stickerDatabaseValues.put("packId", packId);
                        // Only the WebP name goes into the database; the PNG copy is written under
                        // the "/tg" subfolder.
                        stickerDatabaseValues.put("imagefile", webpFilename);
                        database.insert("stickers", null, stickerDatabaseValues);
                        //Get caption
                        String caption;
                        // Captions are format strings. For example, a caption "%s and %s" in a
                        // pack of another type, with names A and B, becomes "A and B".
                        switch (packType) {
                            case "boy":
                                caption = String.format(stickers.get(i).caption, boyName);
                                break;
                            case "girl":
                                caption = String.format(stickers.get(i).caption, girlName);
                                break;
                            default:
                                caption = String.format(stickers.get(i).caption, boyName, girlName);
                                break;
                        }
                        // A failed save is only logged; the loop goes on and that sticker's row
                        // stays in the database.
                        try {
                            //Save files
                            String rawFile = storage.getStickerSazPath("stuff/rawSticker/" + packFolder,false) + stickers.get(i).fileName + ".png";
                            // The same caption is rendered twice: a PNG into "<identifier>/tg"
                            // with 512 and a WebP into the pack folder with 100. Both calls pass
                            // 80 and the chosen text color.
                            storage.saveTextSticker(packIdentifier + "/tg", rawFile, pngFilename, caption, 80, textColor, 512, Bitmap.CompressFormat.PNG);
                            storage.saveTextSticker(packIdentifier, rawFile, webpFilename, caption, 80, textColor, 100, Bitmap.CompressFormat.WEBP);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                    dbHelper.close();
                    //Save tray file
                    try {
                        // The tray image is taken from the template's "01.png"; a failure here is
                        // only logged.
                        String trayFile = storage.getStickerSazPath("stuff/rawSticker/" + packFolder,true) + "01.png";
                        storage.saveTrayImageFromUri(trayFile, packIdentifier);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                //Set result
                setResult(RESULT_OK);
                //Finish
                finish();
                //Send broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("UPDATE_PACK_LIST");
                // Local receivers of "UPDATE_PACK_LIST" get the pack with the row id from the
                // insert.
                StickerPack pack = new StickerPack(packId, packIdentifier, packName, packPublisher, false, false, false, null, false);
                broadcastIntent.putExtra("magicStickerPack", pack);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcastIntent);
                //Show done message
                storage.showToast(getString(R.string.new_sticker_pack_done));
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // values[0] is the label published from doInBackground.
                progressDialog.setLabel(values[0]);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Keeps the save color and the preview color in step; the adapter redraws only the sticker
     * rows.
     */
    private void applyColor(int color) {
        textColor = color;
        stickerAdapter.setTextColor(color);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Position 0, and also position 1 when ads are enabled, get layoutManager.getSpanCount() spans; every
     * sticker gets one span. This must match the adapter's headerCount, which is 2 exactly when
     * ads are enabled. The recycler_view layout has to supply a GridLayoutManager for the cast.
     */
    private void setupGrid() {
        recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (preferences.isAdShowEnabled()) {
                    return (position == 0 || position == 1) ? layoutManager.getSpanCount() : 1;
                } else {
                    return (position == 0) ? layoutManager.getSpanCount() : 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads the ad flags once, while the span lookup above rereads isAdShowEnabled
        // for each position; both must agree for header rows to span the full width.
        stickerAdapter = new MagicStickerListAdapter(activity, packFolder, stickers, packType, preferences.isAdShowEnabled(),preferences.isLocalAdShowEnabled(),preferences.getAdFilename(),preferences.getAdLink(), new MagicStickerListAdapter.StickerListener() {
            @Override
            public void onNamesChanged(String boy, String girl, boolean hasName) {
                // A rejected submission only shows a toast and keeps any earlier names and
                // nameSet.
                if (hasName) {
                    boyName = boy;
                    girlName = girl;
                    nameSet = hasName;
                } else {
                    storage.showToastResource(R.string.name_required);
                }
            }

            @Override
            public void onBannerShown(String adId, ViewGroup adContainer) {
                // Kept so onDestroy can release this banner.
                bannerAdId = adId;
                bannerContainer = adContainer;
            }

            @Override
            public void onColorRequested() {
                showColorPicker();
            }
        });
        recyclerView.setAdapter(stickerAdapter);
    }

    private void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Must run after setContentView because it looks up the toolbar and recycler view. setupGrid
     * comes last because the adapter needs stickers, packFolder, packType and preferences.
     * requireNonNull throws if the extras or "magicPack" are missing.
     */
    private void initialize() {
        setupToolbar();
        activity = this;
        appContext = getApplicationContext();
        storage = new StorageHelper(appContext);
        preferences = new SettingsStore(appContext);
        Bundle extras = getIntent().getExtras();
        Objects.requireNonNull(extras);
        packName = extras.getString("packName");
        packPublisher = extras.getString("packPublisher");
        MagicPackModel pack = extras.getParcelable("magicPack");
        Objects.requireNonNull(pack);
        packFolder = pack.fileName;
        packType = pack.type;
        stickers = pack.stickers;
        // The identifier is fixed per screen instance, so saving once gives a pack under a fresh
        // timestamp.
        packIdentifier = String.valueOf(System.currentTimeMillis());
        setupGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_pack);
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.erase_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Releases the banner held in bannerContainer before the activity is torn down.
        if (bannerAdId != null) {
            TapsellPlus.destroyStandardBanner(this, bannerAdId, bannerContainer);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Saving needs a name submission the adapter has accepted at least once.
                if (nameSet)
                    savePack();
                else
                    storage.showToastResource(R.string.name_required);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
