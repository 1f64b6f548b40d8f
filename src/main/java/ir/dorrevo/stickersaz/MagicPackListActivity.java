/*
 * Lists magic sticker packs from the API in a grid, and opens or downloads a pack when its preview
 * is tapped. init builds the helpers, toolbar and recycler view, then loadPacks fetches the list
 * asynchronously and setupAdapter binds it with ad settings from SettingsStore. A pack whose
 * folder exists under stuff/rawSticker opens the manager screen for a result. Otherwise
 * downloadPack starts a Retrofit call whose DownloadCallback and DownloadTask save, unzip and
 * refresh the item at selectedPosition, reading appHelper, adapter and selectedPosition directly.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tapsell.plus.TapsellPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MagicPackListActivity extends AppCompatActivity {
    private Context appContext;
    private Activity activity;
    /**
     * Shared with DownloadCallback and DownloadTask, which delete folders, unzip and show toasts
     * through it.
     */
    StorageHelper appHelper;
    private SettingsStore userSession;
    private RecyclerView recyclerView;
    private List<MagicPackModel> packs = new ArrayList<>();
    /**
     * Null until the pack list loads; DownloadTask calls refreshItem on it.
     */
    MagicPackListAdapter adapter;
    /**
     * A pack index, not an adapter position; DownloadTask refreshes this index when its download
     * ends.
     */
    int selectedPosition;
    /**
     * Set through onAdShown once a banner opens, so onDestroy can release it.
     */
    private String bannerResponseId = null;
    private ViewGroup adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_pack_list);

        init();
    }

    private void loadPacks() {
        // An error status (no response body) or a failure leaves the list unset and tells the
        // user with a toast.
        Call<MagicPacksResponse> call = ((Controller) appContext.getApplicationContext()).getApiService().getMagicPacks();
        call.enqueue(new Callback<MagicPacksResponse>() {
            @Override
            public void onResponse(Call<MagicPacksResponse> call, Response<MagicPacksResponse> response) {
                // Retrofit gives a null body for a non-2xx reply, and then the adapter is never
                // built.
                if (response.body() == null) {
                    appHelper.showToast(getString(R.string.unknown_error));
                    return;
                }
                // Replaces the empty list; the adapter built next holds this same list for its
                // lookups.
                packs = response.body().getResult().magicPacks;

                setupAdapter();
            }

            @Override
            public void onFailure(Call<MagicPacksResponse> call, Throwable t) {
                t.printStackTrace();
                appHelper.showToast(getString(R.string.check_your_internet_connection));
            }
        });
    }

    private void setupAdapter() {
        // The layout must give the recycler view a GridLayoutManager for this cast to hold.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        /*
         * when the ad exist:
         * the first item will span entire row
         * */
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With ads on, adapter position 0 is the header and takes the whole row, for
                // example all 3 columns of a 3-column grid; each pack takes one cell.
                return userSession.isAdShowEnabled() && position == 0
                        ? layoutManager.getSpanCount()
                        : 1;
            }
        });

        // setup recyclerview layout manager
        recyclerView.setLayoutManager(layoutManager);

        //init adapter
        adapter = new MagicPackListAdapter(
                activity,
                packs,
                userSession.isAdShowEnabled(),
                userSession.isLocalAdShowEnabled(),
                userSession.getAdFilename(),
                userSession.getAdLink(),
                new MagicPackListAdapter.PreviewListener() {
                    @Override
                    public void onPreviewClick(int position) {
                        selectedPosition = position;

                        if (appHelper.hasStoragePermission(activity)) { //permission granted
                            //get selected magic pack
                            MagicPackModel selectedMagicPack = packs.get(position);
                            // A pack counts as downloaded when its folder under stuff/rawSticker
                            // exists, the same test the adapter uses to gray out previews.
                            File file = new File(appHelper.getStickerSazPath(
                                    "stuff/rawSticker/".concat(selectedMagicPack.fileName),
                                    false));

                            if (file.exists()) { // is downloaded yet
                                Intent intent = new Intent(MagicPackListActivity.this, MagicPackManagerActivity.class);

                                intent.putExtra("packName", getIntent().getStringExtra("packName"));
                                intent.putExtra("packPublisher", getIntent().getStringExtra("packPublisher"));

                                intent.putExtra("magicPack", selectedMagicPack);

                                // Request code 1 links the result to onActivityResult below.
                                startActivityForResult(intent, 1);
                            } else
                                downloadPack(selectedMagicPack.fileName);
                        } else //permission not granted
                            appHelper.showStoragePermissionDialog(activity);
                    }

                    @Override
                    public void onAdShown(String responseId, ViewGroup container) {
                        bannerResponseId = responseId;
                        adContainer = container;
                    }
                });

        //set adapter to recyclerview
        recyclerView.setAdapter(adapter);
    }

    /**
     * Accepts one path segment only: "pack1" passes, "a/b" fails because File.getName() gives "b",
     * and "." and ".." are refused, so the folder built from the name sits one level under
     * stuff/rawSticker.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    private void downloadPack(String fileName) {
        if (!isPlainFileName(fileName)) {
            appHelper.showToast(getString(R.string.pack_file_download_failed));

            return;
        }

        DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.DownloadDialog);

        // The pack folder is the unzip target and also holds the temp and zip files; on failure
        // DownloadCallback or DownloadTask deletes it, so the pack still reads as not downloaded.
        String packDownloadPath = appHelper.getSubdirectoryPath("stuff/rawSticker/".concat(fileName));
        String partFileName = packDownloadPath + fileName + ".temp";
        String zipFileName = packDownloadPath + fileName + ".zip";

        // The server path repeats the name as both folder and file, as does the preview URL the
        // adapter builds.
        Call<ResponseBody> call = ((Controller) appContext.getApplicationContext()).getApiService().getPackFile(
                new ServerRequest(null, 0L, 0, null,
                        "./stuff/magic_packs/" + fileName + "/" + fileName));

        // enqueue sends the request off the main thread; DownloadCallback then starts
        // DownloadTask, which shows this dialog.
        call.enqueue(new DownloadCallback(this, dialog, partFileName, zipFileName, packDownloadPath));
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
    }

    private void setupToolbar() {
        // set toolbar and create up action
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void init() {
        appContext = getApplicationContext();
        activity = this;
        appHelper = new StorageHelper(appContext);
        userSession = new SettingsStore(appContext);

        setupToolbar();

        setupRecyclerView();

        loadPacks();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from the manager screen closes this list as well.
        if (requestCode == 1 /*MagicPackManager activity*/ && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Only a banner reported through onAdShown is destroyed.
        if (bannerResponseId != null)
            TapsellPlus.destroyStandardBanner(this, bannerResponseId, adContainer);

        super.onDestroy();
    }
}
