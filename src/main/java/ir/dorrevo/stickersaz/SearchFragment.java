/*
 * Runs a server-side sticker pack search as the user types and shows paged results in a
 * RecyclerView, with an error view for empty or failed searches. Each query change goes to
 * searchPacks, which replaces packs and rebuilds the adapter from the first page. The adapter's
 * onLoadMore callback then pages in more results through loadMorePacks, which appends to the same
 * list. The static nextPackId carries the cursor between pages. Marker packs named "FINISH" and
 * "ERROR" are appended as rows that end the list or offer a retry, and tapping a pack opens its
 * details screen.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.tapsell.plus.TapsellPlus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment {

    RecyclerView recyclerView;
    private View rootView = null;
    private Context context;
    private Activity activity;
    private StorageHelper storage;

    private ExplorePackListAdapter adapter;
    private List<StickerPack> packs = new ArrayList<>();

    private int clickedIndex;

    private LoadErrorView errorView;

    /**
     * Holds the current trimmed query. loadMorePacks reads it, so later pages stay tied to the
     * latest search.
     */
    private String query;
    /**
     * Static, so this paging cursor is shared by every instance and outlives the fragment. Each
     * new query sets it again.
     */
    private static int nextPackId;
    /**
     * The search request in flight; a newer query cancels it, so its late reply cannot replace
     * the newer results.
     */
    private Call<PackListResponse> searchCall;

    private SwipeRefreshLayout refreshLayout;

    private ViewGroup bannerContainer;
    private String bannerId = null;

    private ExplorePackListAdapter.PackListener packListener = new ExplorePackListAdapter.PackListener() {

        @Override
        public void onPackTapped(int position) {
            clickedIndex = position;

            final StickerPack pack = packs.get(position);
            Intent starter = new Intent(activity, PackDetailsActivity.class);
            starter.putExtra("stickerPack", pack);
            // Request code 1 is sent; onActivityResult below only passes the result on to the base
            // class.
            startActivityForResult(starter, 1);
        }

        @Override
        public void onAdOpened(String bannerId, ViewGroup bannerContainer) {
            SearchFragment.this.bannerId = bannerId;
            SearchFragment.this.bannerContainer = bannerContainer;
        }

        @Override
        public void onRetryRequested(boolean isSearch, int position) {

            // The marker row is removed first, so the retried request appends its rows, or
            // replaces the list, without the old marker.
            packs.remove(position);
            adapter.notifyItemRemoved(position);

            // isSearch comes from the adapter and chooses between rerunning the whole search with
            // the current query and refetching the page at the saved cursor.
            if (isSearch) {
                searchPacks(query);
            } else {
                loadMorePacks(nextPackId);
            }
        }

        @Override
        public void onPackButtonTapped(int position) {

        }

        @Override
        public void onLoadMore() {
            // A cursor of 0 means there are no further pages; searchPacks sets it to 0 on the last
            // page, so paging stops there.
            if (nextPackId > 0) {
                loadMorePacks(nextPackId);
            }
        }
    };

    /**
     * Called once from onCreateView and again after each successful non-empty search. Each call
     * binds a fresh layout manager and adapter to the current packs reference.
     */
    private void setUpAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ExplorePackListAdapter(activity, recyclerView, false, packs, packListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Must run after rootView is inflated, since every view lookup goes through it. The context,
     * activity and storage it caches are used by both request methods.
     */
    private void initViews() {
        context = getContext();
        activity = getActivity();
        storage = new StorageHelper(context);
        errorView = rootView.findViewById(R.id.error_view);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        SearchView searchView = rootView.findViewById(R.id.search_view);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String submittedText) {
                // Returning false leaves submission to SearchView's default handling; searching is
                // driven by onQueryTextChange instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every non-empty edit fires a request. Clearing the field sends nothing and
                // leaves the previous results on screen.
                if (!TextUtils.isEmpty(newText)) {
                    query = newText.trim();
                    searchPacks(newText.trim());
                }
                return false;
            }
        });
    }

    /**
     * Fetches the page after packId for the current query and appends it. For example, three packs
     * returned to a list of ten land at positions 10 to 12, followed by a FINISH row at 13 if
     * there are no more pages.
     */
    private void loadMorePacks(int packId) {
        refreshLayout.setRefreshing(true);
        Controller controller = (Controller) context.getApplicationContext();
        Call<PackListResponse> call = controller.getApiService().
                searchPacks(new ServerRequest(query, packId, storage.getDeviceId()));
        call.enqueue(new Callback<PackListResponse>() {

            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse stickerResponse = response.body();
                // Retrofit's body() is null for a non-2xx response; such a response, or a reply
                // without a page, adds an error row as a failure does.
                if (stickerResponse == null || stickerResponse.getResult() == null) {
                    onFailure(call, new IOException("No page, HTTP " + response.code()));
                    return;
                }
                PackListResultModel packListResultModel = stickerResponse.getResult();

                for (final StickerPack pack : packListResultModel.getPackList()) {
                    packs.add(pack);
                    adapter.notifyItemInserted(packs.size() - 1);
                }

                if (packListResultModel.hasMore()) {
                    nextPackId = packListResultModel.lastPackId;
                    // When more pages exist, the cursor advances to the last pack id returned and
                    // the adapter is told this load has finished.
                    adapter.finishLoadingMore();
                } else {
                    packs.add(new StickerPack("FINISH"));
                    adapter.notifyItemInserted(packs.size() - 1);
                }

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                t.printStackTrace();
                // An ERROR row is appended in place of the page, and onRetryRequested removes it
                // before trying again.
                packs.add(new StickerPack("ERROR"));
                adapter.notifyItemInserted(packs.size() - 1);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Starts a new search from cursor 0 and cancels the previous one. Its reply replaces the whole
     * list rather than appending to it.
     */
    private void searchPacks(String query) {
        refreshLayout.setRefreshing(true);
        Controller controller = (Controller) context.getApplicationContext();
        Call<PackListResponse> call = controller.getApiService().
                searchPacks(new ServerRequest(query, 0, storage.getDeviceId()));
        if (searchCall != null) searchCall.cancel();
        searchCall = call;
        call.enqueue(new Callback<PackListResponse>() {

            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse packListResponse = response.body();

                // Only a body whose msg is SUCCESS counts; any other reply shows the same
                // no-connection message as a network failure. A SUCCESS reply without a result
                // only hides the error view and leaves the list as it was.
                if (packListResponse != null && packListResponse.msg.equals("SUCCESS")) {
                    errorView.hide();
                    recyclerView.setVisibility(View.VISIBLE);

                    PackListResultModel result = packListResponse.getResult();
                    if (result != null) {
                        // The list reference is replaced rather than filled, which is why
                        // setUpAdapter follows. On the last page the cursor goes back to 0.
                        packs = result.getPackList();
                        nextPackId = result.hasMore() ? result.lastPackId : 0;

                        if (packs.size() > 0) {
                            setUpAdapter();
                        } else {
                            // An empty first page hides the list and shows the no-result message
                            // instead.
                            recyclerView.setVisibility(View.GONE);
                            errorView.setMessage(R.string.no_result_found);
                            errorView.show();
                        }
                    }
                } else {
                    recyclerView.setVisibility(View.GONE);
                    errorView.setMessages(R.string.no_connection, R.string.check_your_internet_connection);
                    errorView.show();
                }

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                // Cancelled by a newer query, whose own reply updates the screen.
                if (call.isCanceled()) return;
                recyclerView.setVisibility(View.GONE);
                errorView.setMessages(R.string.no_connection, R.string.check_your_internet_connection);
                errorView.show();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_fragment_layout, container, false);

        initViews();

        setUpAdapter();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only a banner reported through onAdOpened is destroyed, and the most recent report
        // overwrites any earlier id.
        if (bannerId != null) {
            TapsellPlus.destroyStandardBanner(activity, bannerId, bannerContainer);
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
