/*
 * Shows one pack of the online catalogue and drives its server calls through the StickerApi taken
 * from the application. onCreate reports a details view with ACTION_GET_DETAILS, then loadDetails
 * fetches the pack again and either builds the grid or refreshes the adapter with it. The like box
 * goes to LoginActivity when no token is stored and to toggleLike otherwise; the download button
 * and the sticker dialog both lead to downloadPack, which fetches the zip and hands it to
 * SavePackTask for unpacking and database rows. The field pack is replaced by each details reply
 * and changed by likes, and finish returns whatever it then holds.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tapsell.plus.TapsellPlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One pack of the online catalogue, started with a "stickerPack" extra. It shows the pack, likes
 * and unlikes it (signing in first), and downloads it into StickerSaz/<identifier>/ as a
 * downloaded pack. It returns the pack, with its like state, as the "stickerPack" result.
 */
public class PackDetailsActivity extends AppCompatActivity {

    /**
     * Columns of the grid: a sticker cell takes one, the header and the ad row take all four.
     */
    private static final int SPAN_COUNT = 4;

    private StickerPack pack;
    private StickerApi api;
    private StorageHelper storage;
    private SettingsStore settings;
    private RecyclerView recyclerView;
    private ExploreStickerListAdapter adapter;
    /**
     * Registered in onCreate, because an Activity Result launcher has to exist before the activity
     * is started.
     */
    private ActivityResultLauncher<Intent> loginLauncher;

    /**
     * Stays null until the adapter reports a banner, so onDestroy releases a banner only when one
     * was shown.
     */
    private String bannerId = null;
    private ViewGroup bannerContainer;

    private final ExploreStickerListAdapter.StickerListener stickerListener = new ExploreStickerListAdapter.StickerListener() {
        @Override
        public void onStickerTapped(int stickerPosition) {
            String url = storage.getStickerWebpUrl(pack.identifier, pack.getStickers().get(stickerPosition).fileName);
            new StickerDetailsDialog(PackDetailsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert, url,
                    imageUrl -> downloadPack()).show();
        }

        @Override
        public void onAdShown(String responseId, ViewGroup viewGroup) {
            bannerId = responseId;
            bannerContainer = viewGroup;
        }

        @Override
        public void onLikeToggled(CheckBox likeCheckbox) {
            // An empty token means no one is signed in; LoginActivity gets the pack id and answers
            // through onLoginResult.
            if (settings.getAuthorizationToken().isEmpty()) {
                Intent intent = new Intent(PackDetailsActivity.this, LoginActivity.class);
                intent.putExtra("packId", pack.id);
                loginLauncher.launch(intent);
            } else {
                toggleLike();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_details);

        api = ((Controller) getApplicationContext()).getApiService();
        storage = new StorageHelper(this);
        settings = new SettingsStore(this);
        pack = getIntent().getParcelableExtra("stickerPack");
        // Without a pack the activity cannot show or call anything, so it shows an error and
        // returns before any view or request uses pack.
        if (pack == null) {
            storage.showToastResource(R.string.unknown_error);
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(pack.name);

        recyclerView = findViewById(R.id.recycler_view);
        Button downloadButton = findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(v -> downloadPack());

        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLoginResult);

        // A pack from a deep link may come without its stickers; the details reply brings them.
        if (pack.getStickers() != null) setupRecyclerView();
        // Both callbacks are empty: this call only reports the view and its reply is not used.
        api.doAction(new ServerRequest(ServerRequest.ACTION_GET_DETAILS, pack.id, 0, storage.getDeviceId(), pack.identifier)).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
        loadDetails();
    }

    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        adapter = new ExploreStickerListAdapter(this, pack, settings.isAdShowEnabled(), settings.isLocalAdShowEnabled(),
                settings.getAdFilename(), settings.getAdLink(), settings.isShortenedStatisticsEnabled(), stickerListener);
        // The header and the ad row take a whole line; stickers fill the grid.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 is a sticker cell; any other row, such as the header or the ad,
                // spans all columns.
                return adapter.getItemViewType(position) == 1 ? 1 : SPAN_COUNT;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fresh counts and the like state of the signed-in user.
     */
    private void loadDetails() {
        api.getPackDetails(new ServerRequest(null, pack.id, 0, storage.getDeviceId(), pack.identifier)).enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                ResultResponse body = response.body();
                // A missing body, result or pack, or a msg other than SUCCESS, leaves the current
                // pack and grid as they are.
                if (body == null || !"SUCCESS".equals(body.msg) || body.result == null || body.result.pack == null)
                    return;
                // The server's pack replaces the local one whole, stickers and like state
                // included.
                pack = body.result.pack;
                // The adapter is still null when the intent's pack came without stickers.
                if (adapter == null) setupRecyclerView();
                else adapter.setPack(pack);
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
            }
        });
    }

    private void toggleLike() {
        api.doAction(new ServerRequest(ServerRequest.ACTION_LIKE, pack.id, 0, storage.getDeviceId(), pack.identifier)).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse body = response.body();
                if (body != null && "SUCCESS".equals(body.msg)) {
                    // The like state changes only after the server accepts; an unliked pack with
                    // 10 likes becomes liked with 11.
                    pack.likedByUser = !pack.likedByUser;
                    pack.likeCount += pack.likedByUser ? 1 : -1;
                    if (adapter != null) adapter.setPack(pack);
                } else {
                    // A null body passes null to getErrorMessageResource.
                    storage.showToastResource(storage.getErrorMessageResource(body == null ? null : body.msg));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // onFailure covers requests that got no reply at all.
                storage.showToastResource(R.string.check_your_internet_connection);
            }
        });
    }

    /**
     * Sign-in started from the like box reports whether the user likes this pack already.
     */
    private void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // When the extra is missing, the current like state is kept.
            pack.likedByUser = result.getData().getBooleanExtra("likedByUser", pack.likedByUser);
            if (adapter != null) adapter.setPack(pack);
        }
    }

    private void downloadPack() {
        // The packs table is checked by identifier, so a pack already stored is not downloaded
        // again.
        if (isPackAdded(pack.identifier)) {
            storage.showToastResource(R.string.pack_downloaded_already);
            return;
        }
        DownloadProgressDialog dialog = new DownloadProgressDialog(this, R.style.DownloadDialog, true);
        dialog.show();
        api.getPackFile(new ServerRequest(null, pack.id, 0, storage.getDeviceId(), pack.identifier)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is null for a reply that was not successful, and SavePackTask then
                // returns false at once.
                new SavePackTask(dialog, response.body()).execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dialog.dismiss();
                storage.showToastResource(R.string.pack_file_download_failed);
            }
        });
    }

    private boolean isPackAdded(String identifier) {
        StickerDatabaseHelper databaseHelper = new StickerDatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id FROM packs WHERE identifier = ?", new String[]{identifier});
        boolean added = cursor.moveToNext();
        cursor.close();
        databaseHelper.close();
        return added;
    }

    /**
     * Writes the zip, unpacks it into the pack's folder and stores the pack and sticker rows with
     * is_download=1, as MainActivity stores an imported pack. A reply that does not hold every
     * sticker leaves no folder and no rows.
     */
    private class SavePackTask extends AsyncTask<Void, Void, Boolean> {
        private final DownloadProgressDialog dialog;
        private final ResponseBody body;
        /**
         * Captured when the task is built, so a later loadDetails that replaces pack does not
         * change which pack gets saved.
         */
        private final StickerPack downloaded = pack;

        SavePackTask(DownloadProgressDialog dialog, ResponseBody body) {
            this.dialog = dialog;
            this.body = body;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (body == null) return false;
            String packFolder = storage.getSubdirectoryPath(downloaded.identifier);
            File zipFile = new File(storage.getTempDirectory(), downloaded.identifier + ".zip");
            // A failed or short copy is only logged; the file check below rejects the pack if any
            // sticker file is missing.
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(zipFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
            }
            storage.unzipFile(zipFile.getPath(), packFolder);
            // The zip is deleted after unpacking, whatever the outcome.
            zipFile.delete();

            List<Sticker> stickers = downloaded.getStickers();
            // A null or empty list counts as incomplete, and the loop stops at the first missing
            // file; with 12 stickers and the 11th missing, the folder is deleted and false
            // returned.
            boolean complete = stickers != null && !stickers.isEmpty();
            for (int i = 0; complete && i < stickers.size(); i++)
                complete = new File(packFolder + stickers.get(i).fileName).isFile();
            if (!complete) {
                storage.deleteDirectory(packFolder);
                return false;
            }

            StickerDatabaseHelper dbHelper = new StickerDatabaseHelper(PackDetailsActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long packId = StickerDatabaseHelper.insertDownloadedPack(db, downloaded);
            dbHelper.close();
            // The pack counts as saved only when the returned id is above zero.
            return packId > 0;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            dialog.dismiss();
            if (!saved) {
                storage.showToastResource(R.string.pack_file_download_failed);
                return;
            }
            storage.showToastResource(R.string.pack_downloaded);
            // A download is reported only after the pack is saved, and a reply to that report
            // reloads the details so the counts shown are fresh.
            api.doAction(new ServerRequest(ServerRequest.ACTION_DOWNLOAD_HIT, downloaded.id, 0, storage.getDeviceId(), downloaded.identifier)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    loadDetails();
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Every way out returns the pack as it stands, so a list can follow its like state.
     */
    @Override
    public void finish() {
        // RESULT_OK is set on every exit, including the back press and the up button, so the
        // caller always gets the pack back.
        setResult(RESULT_OK, new Intent().putExtra("stickerPack", pack));
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (bannerId != null) TapsellPlus.destroyStandardBanner(this, bannerId, bannerContainer);
        super.onDestroy();
    }
}
