/*
 * Shows the sticker packs marked as downloaded in the local SQLite database and lets the user open
 * or delete them. onCreate opens a writable database and loads the matching pack rows into the
 * packs list. When any exist, it hands that same list to a DownloadedPackListAdapter configured
 * from the SettingsStore ad settings; otherwise it shows an empty-state message. The adapter's
 * callbacks open a detail screen, record a shown banner, or ask to confirm a deletion. A deletion
 * removes the database rows, the pack's folder and its list entry, then rewrites the shared pack
 * index in the background; onDestroy releases any banner and closes the database.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tapsell.plus.TapsellPlus;

import java.util.ArrayList;
import java.util.List;

public class DownloadedPacksActivity extends AppCompatActivity {

  private Context context;
  private Activity activity;
  private StorageHelper storage;
  private RecyclerView recyclerView;
  private LoadErrorView errorView;
  /**
   * Shared with the adapter by reference: loadPacks fills it, deletePack removes from it, and the
   * adapter reads it directly.
   */
  private List<StickerPack> packs = new ArrayList<>();
  private DownloadedPackListAdapter adapter;
  private SQLiteDatabase database;
  private SettingsStore settings;
  /**
   * Set only once a banner has opened; onDestroy uses it together with bannerContainer to destroy
   * that banner.
   */
  private String bannerResponseId = null;
  private ViewGroup bannerContainer;

    private DownloadedPackListAdapter.OnPackActionListener packListener =
            new DownloadedPackListAdapter.OnPackActionListener() {
        @Override
        public void onPackOpen(int position) {
            // The adapter has already subtracted its header offset, so position indexes packs
            // directly.
            StickerPack pack = packs.get(position);
            Intent intent = new Intent(activity, DownloadedPackDetailsActivity.class);
            // Passing the whole pack as an extra requires StickerPack to be Parcelable or
            // Serializable.
            intent.putExtra("stickerPack", pack);
            startActivity(intent);
        }

        @Override
        public void onBannerShown(String responseId, ViewGroup bannerContainer) {
            bannerResponseId = responseId;
            DownloadedPacksActivity.this.bannerContainer = bannerContainer;
        }

        @Override
        public void onRemoveRequested(int position) {
            // Without the storage permission, a permission dialog is shown instead of the delete
            // confirmation.
            if (storage.hasStoragePermission(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog is not cancelable, so it closes only through its remove or decline
                // button.
                builder
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.remove_pack_dialog_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.remove, (dialog, which) -> deletePack(position, dialog, which))
                        .setNegativeButton(R.string.decline, (dialog, which) -> cancelDialog(dialog, which));

                builder.show();
            } else {
                storage.showStoragePermissionDialog(activity);
            }
        }
    };

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Deletes the pack's rows in stickers before its row in packs, both keyed by the pack's
     * database id; one whereArgs array serves both because each filter binds the same single
     * value.
     */
    private void deletePack(int position, DialogInterface dialog, int which) {
        StickerPack pack = packs.get(position);
        long packId = pack.id;
        String identifier = pack.identifier;

        String[] whereArgs = {String.valueOf(packId)};

        database.delete("stickers", "packId = ?", whereArgs);
        int deletedRows = database.delete("packs", "_id = ?", whereArgs);
        // The folder, list entry and shared index are only touched if a pack row was actually
        // deleted; zero deleted rows leaves everything as it was.
        if (deletedRows > 0) {
            String subdirectoryPath = new StorageHelper(context).getSubdirectoryPath(identifier);
            storage.deleteDirectory(subdirectoryPath);
            // Removing from the shared list before notifying keeps the adapter's item count in
            // step with the data.
            packs.remove(position);
            adapter.notifyDataSetChanged();
                        removePackFromShared(identifier);
            storage.showToast(getString(R.string.remove_pack_done));

            // When the last pack goes, the list is hidden and the empty-state message is shown
            // instead.
            if (packs.size() == 0) {
                showEmptyState();
            }
        }

    }


  /**
   * Rebuilds packs from rows with is_download = 1, newest id first. Only the id, identifier, name,
   * publisher, Telegram flag and name, and animated flag come from the row; every other
   * constructor argument is a fixed literal. A missing column throws through
   * getColumnIndexOrThrow.
   */
  private void loadPacks() {
    packs.clear();

    String packsOrderQuery = "SELECT * FROM packs WHERE is_download = 1 ORDER BY _id DESC";

        Cursor cursor = database.rawQuery(packsOrderQuery, null);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String identifier = cursor.getString(cursor.getColumnIndexOrThrow("identifier"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String publisher = cursor.getString(cursor.getColumnIndexOrThrow("publisher"));
            // SQLite stores these flags as integers; any value above zero counts as true.
            boolean isTelegram = cursor.getInt(cursor.getColumnIndexOrThrow("isTelegramSet")) > 0;
            boolean animatedStickerPack = cursor.getInt(cursor.getColumnIndexOrThrow("animatedStickerPack")) > 0;
            String telegramName = cursor.getString(cursor.getColumnIndexOrThrow("telegramSetName"));
            StickerPack stickerPack = new StickerPack(id, identifier, name, publisher, "1", false,
                    "", "", "", "", "", isTelegram, telegramName,
                    0, 0, false, animatedStickerPack, "PACK", null);
            packs.add(stickerPack);
        }

        cursor.close();
    }

  private void setUpRecyclerView() {

    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // Ad settings are read once here, so changes in SettingsStore take effect only when a new
        // adapter is created.
        adapter = new DownloadedPackListAdapter(activity, packs, settings.isAdShowEnabled(), settings.isLocalAdShowEnabled(),
                settings.getAdFilename(), settings.getAdLink(), packListener);

    recyclerView.setAdapter(adapter);
  }

  private void setUpToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void showEmptyState() {
    recyclerView.setVisibility(View.GONE);
    errorView.setMessages(R.string.no_deownlaoded_pack, R.string.downloaded_packs_will_be_shown_here);
    errorView.show();
  }

    /**
     * Runs off the main thread: loads the stored pack index, drops the first entry whose
     * identifier matches, then writes the remaining packs back. When none remain, it deletes the
     * contents file instead. The local packs list here is separate from the activity's field.
     */
    private void removePackFromShared(final String identifier) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<StickerPack> packs = new ArrayList<>();
                // A null result is treated as an empty index, which leads to the contents file
                // being deleted.
                if (storage.loadStickerPacks() != null) {
                    packs = storage.loadStickerPacks();
                }

                for (int i = 0; i < packs.size(); i++) {
                    StickerPack pack = packs.get(i);
                    // Breaking after the first match means removing inside the loop cannot skip an
                    // element.
                    if (pack.identifier.equals(identifier)) {
                        packs.remove(i);
                        break;
                    }
                }

                if (packs.size() > 0) {
                    new PackJsonWriter().writePacksIndex(context, packs);
                } else {
                    storage.deleteContentsFile();
                }

                return null;
            }
        }.execute();
    }

  private void initViews() {
    // The application context backs storage and the database helper, while the activity itself is
    // kept for dialogs and intents.
    context = getApplicationContext();
    activity = this;
    settings = new SettingsStore(this);
    storage = new StorageHelper(context);
        database = new StickerDatabaseHelper(context).getWritableDatabase();
    setUpToolbar();
    recyclerView = findViewById(R.id.recycler_view);
    errorView = findViewById(R.id.error_view);
    loadPacks();
    // The adapter is created only when there is something to show; with no packs it stays null and
    // the empty state appears.
    if (packs.size() > 0) {
      setUpRecyclerView();
    } else {
      showEmptyState();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_downloaded_packs);
    initViews();
  }

  @Override
  public void onDestroy() {
    // Only a banner that reached onOpened is destroyed; a banner that was requested but never
    // opened leaves bannerResponseId null.
    if (bannerResponseId != null) {
      TapsellPlus.destroyStandardBanner(this, bannerResponseId, bannerContainer);
    }
    database.close();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow behaves like the back button.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }
}
