/*
 * Shows a paged, pull-to-refresh list of sticker packs fetched from the app's API service.
 * loadPacks fetches the first page when the view is created, refreshPacks reloads it on a swipe,
 * and loadPacksFrom appends later pages when the adapter asks for more. All three share the packs
 * list, lastPackId and the adapter, and handle their replies in asynchronous Retrofit callbacks.
 * Placeholder packs marked "FINISH" or "ERROR" are appended to the same list to close it or to
 * offer a retry. Tapping a pack opens its details screen, and an opened banner ad is remembered so
 * it can be destroyed with the fragment.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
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

public class ExploreFragment extends Fragment {
    private View rootView = null;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ExplorePackListAdapter adapter;
    private LoadErrorView errorView;
    /**
     * Shared by every loader and handed to the adapter. The first-page loaders replace it with the
     * server's list, and setupRecyclerView then builds a new adapter over it. loadPacksFrom and
     * the retry handler edit it in place.
     */
    private List<StickerPack> packs = new ArrayList<>();
    private int selectedIndex;
    private StorageHelper storage;
    private Context context;
    private Activity activity;
    /**
     * Cursor for the next page: it holds the id of the last pack received. A value of 0 means no
     * further page is expected, and onLoadMore then sends nothing.
     */
    private int lastPackId = 0;
    /**
     * Stays null until onAdOpened runs; onDestroy only destroys a banner when it has been set.
     */
    private String bannerId = null;
    private ViewGroup bannerContainer;

    private ExplorePackListAdapter.PackListener packListener = new ExplorePackListAdapter.PackListener() {
        @Override
        public void onPackTapped(int index) {
            selectedIndex = index;
            StickerPack pack = packs.get(index);
            // The pack travels as an extra under "stickerPack", so StickerPack must be a type
            // Intent extras accept; request code 1 routes the result to onActivityResult.
            Intent intent = new Intent(activity, PackDetailsActivity.class);
            intent.putExtra("stickerPack",pack);
            startActivityForResult(intent,1);
        }

        @Override
        public void onPackButtonTapped(int index) {

        }

        @Override
        public void onLoadMore() {
            // lastPackId is 0 when the last page has already arrived. For example, a first page
            // with hasMore false stores 0, so scrolling to the end sends no request.
            if(lastPackId > 0)
                loadPacksFrom(lastPackId);
        }

        @Override
        public void onAdOpened(String bannerId, ViewGroup bannerContainer) {
            ExploreFragment.this.bannerId = bannerId;
            ExploreFragment.this.bannerContainer = bannerContainer;
        }

        @Override
        public void onRetryRequested(boolean fromStart, int index) {
            // Drop the placeholder item before retrying
            packs.remove(index);
            adapter.notifyItemRemoved(index);
            // fromStart reloads the first page. Otherwise the page after lastPackId is requested
            // again, and the reply appends either its packs or a new error row.
            if(fromStart)
                loadPacks();
            else
                loadPacksFrom(lastPackId);
        }
    };

    private void refreshPacks(){
        Controller app = (Controller) context.getApplicationContext();
        StickerApi api = app.getApiService();
        // A cursor of 0 asks for the first page, the same request that loadPacks sends.
        Call<PackListResponse> call = api.getPackList(new ServerRequest(null, 0L, 0, storage.getDeviceId(), null));
        call.enqueue(new Callback<PackListResponse>() {
            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse apiResponse = response.body();
               // Success needs both a body and msg "SUCCESS". A body with any other msg is shown
               // as a connection error, the same as a failed call.
               if(apiResponse != null && apiResponse.msg.equals("SUCCESS")){
                   errorView.hide();
                   recyclerView.setVisibility(View.VISIBLE);
                    PackListResultModel result  = apiResponse.getResult();
                    // A SUCCESS reply with a null result leaves the current list and adapter
                    // unchanged and only stops the spinner.
                    if(result != null){
                        packs = result.getPackList();
                        // For example, result.lastPackId 57 with hasMore true stores 57, so the
                        // next load asks for packs after 57; with hasMore false it stores 0.
                        lastPackId = result.hasMore() ? result.lastPackId : 0;

                        setupRecyclerView();
                    }
                }else {
                   recyclerView.setVisibility(View.GONE);
                   errorView.setMessages(R.string.no_connection,R.string.check_your_internet_connection);
                   errorView.show();
               }
               refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                errorView.setMessages(R.string.no_connection,R.string.check_your_internet_connection);
                errorView.show();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * A new adapter is built over the current packs.
     */
    private void setupRecyclerView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // The listener is the route by which the adapter reports taps, load-more requests, opened
        // ads and retries back to this fragment.
        adapter = new ExplorePackListAdapter(activity,recyclerView,false,packs,packListener);
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        context = getContext();
        activity = getActivity();
        storage = new StorageHelper(context);
        errorView = rootView.findViewById(R.id.error_view);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // A swipe calls refreshPacks. Unlike loadPacks, on success it also hides the error view
        // and makes the list visible again.
        refreshLayout.setOnRefreshListener(() -> refreshPacks());
        // Runs last, after every view and the storage it uses are bound.
        loadPacks();
    }

    private void loadPacksFrom(int after) {
        // The spinner stays on for the whole page request; every callback path turns it off.
        refreshLayout.setRefreshing(true);
        Controller app = (Controller) context.getApplicationContext();
        StickerApi api = app.getApiService();
        Call<PackListResponse> call = api.getPackList(new ServerRequest(null, 0L, after, storage.getDeviceId(), null));
        call.enqueue(new Callback<PackListResponse>() {
            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse apiResponse = response.body();
                // An error status has no body; it, or a reply without a page, adds the error row.
                if (apiResponse == null || apiResponse.getResult() == null) {
                    onFailure(call, new IOException("No page, HTTP " + response.code()));
                    return;
                }
                // Unlike the first-page loaders, this path does not check msg: any body that
                // carries a result is appended.
                PackListResultModel result = apiResponse.getResult();
                for (StickerPack pack : result.getPackList()) {
                    packs.add(pack);
                    // Each pack is announced at its own new position. For example, with 10 items a
                    // 3-pack page inserts at 10, 11 and 12.
                    adapter.notifyItemInserted(packs.size() - 1);
                }
                if (result.hasMore()) {
                    lastPackId = result.lastPackId;
                    // Reached only when more pages remain; on the last page the end placeholder is
                    // added instead.
                    adapter.finishLoadingMore();
                } else {
                    // Placeholder item marking the end of the list
                    packs.add(new StickerPack("FINISH"));
                    adapter.notifyItemInserted(packs.size() - 1);
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                // A failure leaves lastPackId unchanged, so a retry from this row requests the
                // same page again.
                t.printStackTrace();
                // onRetryRequested later removes this row by its index.
                packs.add(new StickerPack("ERROR"));
                adapter.notifyItemInserted(packs.size() - 1);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadPacks() {
        refreshLayout.setRefreshing(true);
        Controller app = (Controller) context.getApplicationContext();
        StickerApi api = app.getApiService();
        Call<PackListResponse> call = api.getPackList(new ServerRequest(null, 0L, 0, storage.getDeviceId(), null));
        call.enqueue(new Callback<PackListResponse>() {
            @Override
            public void onResponse(Call<PackListResponse> call, Response<PackListResponse> response) {
                PackListResponse apiResponse = response.body();
               if(apiResponse != null && apiResponse.msg.equals("SUCCESS")){
                   PackListResultModel result  = apiResponse.getResult();
                   if(result != null){
                       packs = result.getPackList();
                       lastPackId = result.hasMore() ? result.lastPackId : 0;
                       // An empty first page builds no adapter, so adapter stays unset until a
                       // later load brings packs.
                       if(packs.size() > 0)
                            setupRecyclerView();
                   }
               }else {
                   // Unlike onFailure, this branch leaves the list's visibility as it was.
                   errorView.setMessages(R.string.no_connection,R.string.check_your_internet_connection);
                   errorView.show();
               }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<PackListResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);
                errorView.setMessages(R.string.no_connection,R.string.check_your_internet_connection);
                errorView.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Binding the views and starting the first load happen here, so both run each time the
        // view is created.
        rootView = inflater.inflate(R.layout.explore_fragment_layout,container,false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed with the fragment itself, using the activity and the container
        // kept by onAdOpened.
        if(bannerId != null) TapsellPlus.destroyStandardBanner(activity,bannerId,bannerContainer);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only defers to the superclass; the result from request code 1 gets no further handling
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
