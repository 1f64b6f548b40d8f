/*
 * Lists the user's sticker packs, either the packs they sent or the packs they liked; the
 * userLikedPacks extra chooses which. The first page comes from loadPacks, a swipe refresh runs
 * reloadPacks, and scrolling calls onLoadMore, which passes the nextPageId cursor to
 * loadMorePacks. That method appends rows and adds a FINISH or ERROR marker row to the same packs
 * list. The pack menu can toggle a pack's activation, open the edit screen or delete the pack.
 * Toggle and delete post to the server from an AsyncTask. Edit and details return through result
 * launchers. All of these paths find their row through the shared selectedPosition.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserPacksActivity extends AppCompatActivity {

    private Context appContext;
    private Activity activity;
    private StorageHelper storage;
    private SettingsStore session;

    /**
     * A new adapter is built each time setupRecyclerView runs: once from onCreate, and again after
     * each first-page load that returns packs.
     */
    private ExplorePackListAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LoadErrorView errorView;

    /**
     * Holds the pack rows together with any FINISH or ERROR marker rows. A first-page load
     * replaces this reference, and setupRecyclerView then gives the new list to a new adapter.
     */
    private List<StickerPack> packs = new ArrayList<>();
    /**
     * Set when a pack is tapped or when its menu option is chosen. onEditResult, onDetailsResult
     * and the two AsyncTasks read it to know which row to change, so only one such action is
     * tracked at a time.
     */
    private int selectedPosition;
    /**
     * Read again from the session each time a menu option is chosen, just before it is passed to
     * the toggle or delete request.
     */
    private String authToken;

    private ActivityResultLauncher<Intent> detailsPackLauncher;
    private ActivityResultLauncher<Intent> editPackLauncher;

    /**
     * 0 means no next page is known. onLoadMore fetches nothing while it is 0.
     */
    private int nextPageId = 0;

    /**
     * Chooses the liked-packs endpoint instead of the sent-packs endpoint, and also sets the title
     * and the empty-list message. The adapter receives the opposite value.
     */
    private boolean likedOnly = false;

    /**
     * Stays null until the adapter reports an opened banner through onAdOpened.
     */
    private String bannerAdId = null;
    private ViewGroup bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pack);

        // initViews has to run first, because setupRecyclerView reads recyclerView and likedOnly,
        // and initViews sets both. The response to the loadPacks call started inside initViews is
        // delivered later on the main thread, so the adapter already exists by then.
        initViews();
        setupRecyclerView();
    }

    private void initViews() {
        appContext = getApplicationContext();
        activity = this;
        storage = new StorageHelper(appContext);
        session = new SettingsStore(appContext);

        recyclerView = findViewById(R.id.recycler_view);
        errorView = findViewById(R.id.error_view);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // The pull gesture already shows the spinner, so reloadPacks does not turn it on itself.
        swipeRefresh.setOnRefreshListener(this::reloadPacks);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("userLikedPacks")) {
                likedOnly = true;
            }
        }

        setupToolbar();

        loadPacks();

        // Both launchers are registered during onCreate, because registerForActivityResult has to
        // be called before the activity is started.
        editPackLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onEditResult
        );

        detailsPackLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onDetailsResult
        );
    }

    /**
     * On RESULT_OK, the returned name extra renames the row at selectedPosition. The interstitial
     * ad check runs whatever the result code is.
     */
    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            packs.get(selectedPosition).name = result.getData().getStringExtra("name");
            adapter.updatePacks(packs, selectedPosition);
        }

        if (session.isAdShowEnabled() && session.isGooglePlayInterstitialAdShowEnabled()) {
            showInterstitialAd();
        }
    }

    /**
     * Has an effect only in liked mode with RESULT_OK. If the returned pack is no longer liked,
     * its row is removed, and the empty message is shown when no rows are left. In sent mode the
     * list stays as it is.
     */
    private void onDetailsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (likedOnly) {
                StickerPack returnedPack = result.getData().getParcelableExtra("stickerPack");
                if (!returnedPack.likedByUser) {
                    packs.remove(selectedPosition);
                    adapter.appendPacks(packs, selectedPosition);
                }

                if (packs.size() == 0) {
                    showEmptyState();
                }
            }
        }
    }

    /**
     * A new layout manager is created on each call, so a rebuilt list starts again from the top.
     */
    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new ExplorePackListAdapter(activity, recyclerView, !likedOnly, packs, adapterListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * This field initializer runs when the activity object is built, before onCreate, so the
     * listener already exists when setupRecyclerView passes it to the adapter.
     */
    private ExplorePackListAdapter.PackListener adapterListener = new ExplorePackListAdapter.PackListener() {

        @Override
        public void onPackTapped(int position) {
            // Saved so that onDetailsResult can find this row when the details screen returns.
            selectedPosition = position;
            StickerPack pack = packs.get(position);

            Intent intent = new Intent(activity, PackDetailsActivity.class);
            intent.putExtra("stickerPack", pack);
            detailsPackLauncher.launch(intent);
        }

        @Override
        public void onAdOpened(String adId, ViewGroup container) {
            // A later banner replaces the earlier id and container, so onDestroy releases only the
            // last banner opened.
            bannerAdId = adId;
            bannerContainer = container;
        }

        // When fromStart is set, the first page is fetched again. Otherwise the next page is
        // appended from nextPageId.
        @Override
        public void onRetryRequested(boolean fromStart, int position) {
            // The row the retry came from is removed before the fetch starts. If the fetch fails
            // again, a new ERROR row is appended at the end.
            packs.remove(position);
            adapter.notifyItemRemoved(position);
            if (fromStart) {
                loadPacks();
            } else {
                loadMorePacks(nextPageId);
            }
        }

        @Override
        public void onPackButtonTapped(int position) {
            showPackOptions(position);
        }

        @Override
        public void onLoadMore() {
            // For example, after a page with more to come and a lastPackId of 57, nextPageId is 57
            // and this call requests loadMorePacks(57).
            if (nextPageId > 0) {
                loadMorePacks(nextPageId);
            }
        }
    };

    /**
     * Fetches the page after nextId and appends it to the current list without rebuilding the
     * adapter. A successful page updates the cursor, or adds a FINISH row when it is the last
     * page. Any failure adds an ERROR row.
     */
    private void loadMorePacks(int nextId) {
        swipeRefresh.setRefreshing(true);

        Call<PackListResponse> sentPacksCall = ((Controller) appContext.getApplicationContext()).getApiService().getUserSentPacks(new ServerRequest(null, 0, nextId, storage.getDeviceId(), null));
        // Building a Retrofit Call sends nothing, so only the call that likedOnly chooses is
        // enqueued; the other one is dropped unused.
        Call<PackListResponse> call = (likedOnly) ? ((Controller) appContext.getApplicationContext()).getApiService().getUserLikedPacks(new ServerRequest(null, 0, nextId, storage.getDeviceId(), null)) : sentPacksCall;

        call.enqueue(new Callback<PackListResponse>() {

            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse packListResponse = response.body();
                // An error status has no body; it, or a reply without a page, adds the error row.
                if (packListResponse == null || packListResponse.getResult() == null) {
                    // Routes to this callback's own onFailure, so a bad reply and a network
                    // failure both add the ERROR row and stop the spinner.
                    onFailure(call, new IOException("No page, HTTP " + response.code()));
                    return;
                }
                PackListResultModel result = packListResponse.getResult();

                // Each added row is reported at its own index. For example, with 10 rows and a
                // page of 3, the adapter is told about inserts at 10, 11 and 12.
                for (StickerPack pack : result.getPackList()) {
                    packs.add(pack);
                    adapter.notifyItemInserted(packs.size() - 1);
                }

                if (result.hasMore()) {
                    // The cursor moves to the last pack id of this page. When the page is the last
                    // one, nextPageId keeps its old value and the FINISH row is added instead.
                    nextPageId = result.lastPackId;
                    adapter.finishLoadingMore();
                } else {
                    // marker row shown at the end of the list
                    packs.add(new StickerPack("FINISH"));
                    adapter.notifyItemInserted(packs.size() - 1);
                }

                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                t.printStackTrace();
                // Appended as an ordinary list row. onRetryRequested later removes a row by
                // position and fetches again.
                packs.add(new StickerPack("ERROR"));
                adapter.notifyItemInserted(packs.size() - 1);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Loads the first page and replaces the whole list. It counts as success only when a body
     * arrives and its msg is SUCCESS. If a SUCCESS reply has no result, the content view is shown
     * and the list is left as it was.
     */
    private void loadPacks() {
        swipeRefresh.setRefreshing(true);

        Call<PackListResponse> sentPacksCall = ((Controller) appContext.getApplicationContext()).getApiService().getUserSentPacks(new ServerRequest(0));
        Call<PackListResponse> call = (likedOnly) ? ((Controller) appContext.getApplicationContext()).getApiService().getUserLikedPacks(new ServerRequest(0)) : sentPacksCall;

        call.enqueue(new Callback<PackListResponse>() {

            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse packListResponse = response.body();
                if (packListResponse != null && packListResponse.msg.equals("SUCCESS")) {
                    showContent();

                    PackListResultModel result = packListResponse.getResult();
                    if (result != null) {
                        // Replaces the list reference; the rebuild in setupRecyclerView below
                        // attaches it to a fresh adapter.
                        packs = result.getPackList();

                        // 0 when this is the last page, so a later scroll loads nothing.
                        nextPageId = result.hasMore() ? result.lastPackId : 0;

                        if (packs.size() > 0) {
                            setupRecyclerView();
                        } else {
                            showEmptyState();
                        }
                    }
                } else {
                    // Covers a missing body, which includes any HTTP error status, and any msg
                    // other than SUCCESS.
                    showLoadError();
                }

                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                showLoadError();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        errorView.hide();
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        errorView.setMessage(R.string.no_sent_pack_to_sticker_world);
        if (likedOnly) errorView.setMessage(R.string.no_user_liked_packs);
        errorView.show();
    }

    private void showLoadError() {
        recyclerView.setVisibility(View.GONE);
        errorView.setMessages(R.string.no_connection, R.string.check_your_internet_connection);
        errorView.show();
    }

    /**
     * Works like loadPacks, but without turning on the spinner. A successful reload drops every
     * page loaded after the first, together with any marker rows, and resets the cursor.
     */
    private void reloadPacks() {
        Call<PackListResponse> sentPacksCall = ((Controller) appContext.getApplicationContext()).getApiService().getUserSentPacks(new ServerRequest(0));
        Call<PackListResponse> call = (likedOnly) ? ((Controller) appContext.getApplicationContext()).getApiService().getUserLikedPacks(new ServerRequest(0)) : sentPacksCall;

        call.enqueue(new Callback<PackListResponse>() {

            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse packListResponse = response.body();
                if (packListResponse != null && packListResponse.msg.equals("SUCCESS")) {
                    showContent();

                    PackListResultModel result = packListResponse.getResult();
                    if (result != null) {
                        packs = result.getPackList();

                        nextPageId = result.hasMore() ? result.lastPackId : 0;

                        if (packs.size() > 0) {
                            setupRecyclerView();
                        } else {
                            showEmptyState();
                        }
                    }
                } else {
                    showLoadError();
                }

                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                showLoadError();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * The values of which follow the order of the items in showPackOptions: 0 toggles activation,
     * 1 opens the edit screen and 2 asks to confirm a delete.
     */
    private void onPackOptionSelected(int position, DialogInterface dialog, int which) {
        authToken = session.getAuthorizationToken();

        StickerPack pack = packs.get(position);
        selectedPosition = position;

        switch (which) {
            case 0:
                // A pack whose status is WAITING cannot be toggled; the user gets a toast and no
                // request is sent.
                if (!pack.status.equals("WAITING")) {
                    togglePackActivation(authToken, pack.id);
                } else {
                    storage.showToastResource(R.string.unable_to_change_status);
                }
                break;

            case 1:
                Intent intent = new Intent(activity, UserPackDetailsEditActivity.class);
                // The edit screen receives the pack's id and name, and onEditResult reads the name
                // extra back when it returns.
                intent.putExtra("id", pack.id);
                intent.putExtra("name", pack.name);
                editPackLauncher.launch(intent);
                break;

            case 2:
                // The delete request goes out only after the user accepts the confirmation dialog.
                confirmDelete(authToken, pack.id, pack.identifier);
                break;
        }
    }

    private void setupToolbar() {
        Toolbar actionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (likedOnly) {
            setTitle(R.string.liked_packs);
        }
    }

    private void showPackOptions(int position) {
        // The order of these entries fixes the which values handled in onPackOptionSelected.
        String[] items = {
                getString(R.string.activate_deactivate),
                getString(R.string.details_edit),
                getString(R.string.remove)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, (dialog, which) -> onPackOptionSelected(position, dialog, which));
        builder.show();
    }

    /**
     * onPreExecute shows a progress dialog. The background step posts the pack id as a form field,
     * with a Bearer token, and reads the JSON reply. On a success status it stores the new status
     * in the row at selectedPosition. onPostExecute closes the dialog, redraws that row on
     * success, and always shows a toast built from the reply's msg.
     */
    private void togglePackActivation(final String authToken, final long packId) {
        final DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.ProgressDialog, true);

        new AsyncTask<Void, Integer, Boolean>() {

            private String message;

            @Override
            protected Boolean doInBackground(Void... params) {
                OkHttpClient client = new OkHttpClient();

                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("packId", String.valueOf(packId)).build();

                Request request = new Request.Builder().url(session.getServerAddress() + "/v6/main/pack_activation_toggle").addHeader("Authorization", "Bearer " + authToken).post(body).build();

                // try-with-resources closes the response even when reading or parsing the body
                // throws.
                try (okhttp3.Response response = client.newCall(request).execute()) {
                    if (response != null && response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());

                        String status = json.getString("status");
                        message = json.getString("msg");
                        // The status is compared without regard to case. The first-page loads
                        // check msg instead.
                        if (status.equalsIgnoreCase("success")) {
                            JSONObject resultObj = json.getJSONObject("result");
                            packs.get(selectedPosition).status = resultObj.getString("status");
                            return true;
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                // Reached on an HTTP error, an IOException, a JSONException or a non-success
                // status; message stays null if the request failed before msg was read.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();

                if (result) {
                    adapter.updatePacks(packs, selectedPosition);
                }

                // Runs on both success and failure; getErrorMessageResource chooses the text from
                // the server's msg.
                storage.showToastResource(storage.getErrorMessageResource(message));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

        }.execute();
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so only the two buttons close it:
     * remove calls deletePack and decline cancels.
     */
    private void confirmDelete(final String authToken, final long packId, final String identifier) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.remove_pack_dialog_title)
                .setMessage(R.string.remove_user_pack_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.remove, (dialog, which) -> onDeleteConfirmed(authToken, packId, identifier, dialog, which))
                .setNegativeButton(R.string.decline, (dialog, which) -> onDeleteCancelled(dialog, which));

        builder.show();
    }

    /**
     * Posts the pack id and identifier with the Bearer token. On a success status, onPostExecute
     * removes the row at selectedPosition, confirms with a fixed toast and shows the empty message
     * when no rows are left. Otherwise it shows the toast chosen from the server's msg.
     */
    private void deletePack(final String authToken, final long packId, final String identifier) {
        final DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.ProgressDialog, true);

        new AsyncTask<Void, Integer, Boolean>() {

            private String message;

            @Override
            protected Boolean doInBackground(Void... params) {
                OkHttpClient client = new OkHttpClient();

                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("packId", String.valueOf(packId)).addFormDataPart("identifier", identifier).build();

                Request request = new Request.Builder().url(session.getServerAddress() + "/v6/main/delete_user_pack").addHeader("Authorization", "Bearer " + authToken).post(body).build();

                try (okhttp3.Response response = client.newCall(request).execute()) {
                    if (response != null && response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());

                        String status = json.getString("status");
                        message = json.getString("msg");

                        if (status.equalsIgnoreCase("success")) {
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

                if (result) {
                    // selectedPosition was set in onPackOptionSelected when remove was chosen, and
                    // it still points to that row as long as nothing else changed it in between.
                    packs.remove(selectedPosition);
                    adapter.appendPacks(packs, selectedPosition);
                    storage.showToastResource(R.string.remove_pack_done);

                    if (packs.size() == 0) {
                        showEmptyState();
                    }
                } else {
                    storage.showToastResource(storage.getErrorMessageResource(message));
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

        }.execute();
    }

    /**
     * Static because it uses no activity state; it only cancels the dialog.
     */
    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onDeleteConfirmed(String authToken, long packId, String identifier, DialogInterface dialog, int which) {
        deletePack(authToken, packId, identifier);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts as back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests an interstitial for the zone id stored in resources, then shows it using the
     * response id. The show callbacks only pass on to the super implementations, and request
     * errors are ignored, so a failed ad does not affect the list.
     */
    private void showInterstitialAd() {
        TapsellPlus.requestInterstitialAd(activity, getString(R.string.tapsell_interstitial_zone_id), new AdRequestCallback() {
            @Override
            public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                super.response(tapsellPlusAdModel);
                final String responseId = tapsellPlusAdModel.getResponseId();
                TapsellPlus.showInterstitialAd(activity, responseId, new AdShowListener() {
                    @Override
                    public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                        super.onError(tapsellPlusErrorModel);
                    }

                    @Override
                    public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                        super.onOpened(tapsellPlusAdModel);
                    }

                    @Override
                    public void onClosed(TapsellPlusAdModel tapsellPlusAdModel) {
                        super.onClosed(tapsellPlusAdModel);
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
        // bannerAdId is set only through onAdOpened. The banner is destroyed before
        // super.onDestroy.
        if (null != bannerAdId) {
            TapsellPlus.destroyStandardBanner(activity, bannerAdId, bannerContainer);
        }
        super.onDestroy();
    }

}
