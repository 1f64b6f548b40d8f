/*
 * Feeds a RecyclerView of explore rows built from one list of StickerPack entries, where each
 * entry's type string picks the row: a pack card, a network banner ad, a local GIF ad, a retry row
 * or an end row. Taps on cards, card buttons and retry rows go to a PackListener by adapter
 * position, while a tap on a local ad opens its link directly. A scroll listener installed in the
 * constructor asks the listener for another page when the list nears its end. It then stays quiet
 * until finishLoadingMore is called, so the owner must call that after each page and hand the new
 * list back through appendPacks or updatePacks.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusBannerType;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.List;
import java.util.Locale;

/**
 * The adapter listing sticker packs for exploring, together with ad, error and end-of-list rows
 */
public class ExplorePackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Activity used for string resources, Glide loads, starting link intents and ad requests.
     */
    private Activity activity;
    /**
     * When true, bound cards show the user control and the pack status label; when false this code
     * leaves their visibility as the layout sets it.
     */
    private boolean showStatus;
    private List<StickerPack> packs;
    private PackListener listener;
    /**
     * Upper bound on sticker previews per card; it must not exceed the four icon views a card
     * holds, or binding indexes past the icons array.
     */
    private int maxStickerPreviews = 4;

    /**
     * Written on each scroll event and read straight after; kept as fields only to share them
     * between those reads.
     */
    private int totalItemCount, lastVisibleItem;
    /**
     * Stops a page from being requested twice: set when a load is asked for, cleared only by
     * finishLoadingMore.
     */
    private boolean isLoadingMore = false;
    /**
     * How close to the end of the list, in rows, a load is triggered.
     */
    private int loadMoreThreshold = 5;

    /**
     * Builds sticker and ad image URLs from pack identifiers and file names.
     */
    private StorageHelper storage;

    /**
     * The RecyclerView must already carry a LinearLayoutManager, or the cast below fails; the
     * packs list is held as given, not copied.
     */
    ExplorePackListAdapter(Activity activity, RecyclerView recyclerView, boolean showStatus, List<StickerPack> packs, PackListener listener) {
        this.activity = activity;
        this.showStatus = showStatus;
        this.listener = listener;
        this.packs = packs;
        this.storage = new StorageHelper(activity);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Screens build a new adapter on the same RecyclerView for each reload; the listener of an
        // earlier adapter would keep asking for pages.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (!isLoadingMore) {
                    // Loads when fewer than loadMoreThreshold rows remain past the last visible
                    // one: with 20 items and the last visible at 16, 20 < 21 triggers a load; with
                    // the last visible at 14, 20 < 19 does not.
                    if (totalItemCount < lastVisibleItem + loadMoreThreshold) {
                        if (listener != null)
                            listener.onLoadMore();

                        // Set even when there is no listener, so nothing more is asked for until
                        // finishLoadingMore.
                        isLoadingMore = true;
                    }
                }

            }
        });
    }

    private void onPackClicked(int position, View view) {
        if (listener != null)
            listener.onPackTapped(position);
    }

    private void onPackButtonClicked(int position, View view) {
        if (listener != null)
            listener.onPackButtonTapped(position);
    }

    /**
     * Opens the pack's adLink in whatever app handles a view intent; the pack is the one captured
     * when the row was bound.
     */
    private void onAdClicked(StickerPack pack, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(pack.adLink));
        activity.startActivity(intent);
    }

    /**
     * Always reports fromStart as false, together with the position of the tapped retry row.
     */
    private void onRetryClicked(int position, View view) {
        if (listener != null)
            listener.onRetryRequested(false, position);
    }

    /**
     * Swaps in the new list, marks the row at startPosition as removed and every row from there on
     * as changed, so rows from startPosition onward are rebound from the new list.
     */
    public void appendPacks(List<StickerPack> packs, int startPosition) {
        this.packs = packs;

        notifyItemRemoved(startPosition);
        notifyItemRangeChanged(startPosition, getItemCount());
    }

    /**
     * Must follow each page load; until then the scroll listener requests nothing more.
     */
    public void finishLoadingMore() {
        isLoadingMore = false;
    }

    /**
     * Swaps in the new list but refreshes only the row at startPosition; other rows keep what they
     * last showed until they are rebound.
     */
    public void updatePacks(List<StickerPack> packs, int startPosition) {
        this.packs = packs;

        notifyItemChanged(startPosition);
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Every entry needs a non-null type, or equalsIgnoreCase throws; matching ignores case, so
        // "ad" and "AD" give the same row.
        String type = packs.get(position).type;

        if (type.equalsIgnoreCase("ERROR"))
            return 2;
        else if (type.equalsIgnoreCase("AD"))
            return 3;
        else if (type.equalsIgnoreCase("LOCAL_AD"))
            return 4;
        else if (type.equalsIgnoreCase("FINISH"))
            return 5;

        // Any other type becomes a pack card; these numbers must match the branches in
        // onCreateViewHolder.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The holder class, not the view type, picks the branch here, which works because
        // onCreateViewHolder makes exactly one holder class per view type.
        if (holder instanceof PackViewHolder) {

            PackViewHolder packViewHolder = (PackViewHolder)holder;

            StickerPack pack = packs.get(position);
            List<Sticker> stickers = pack.getStickers();

            packViewHolder.nameLabel.setText(pack.name);
            // Formatting through %s shows a null publisher as the text null instead of throwing.
            packViewHolder.publisherLabel.setText(String.format(Locale.getDefault(), "%s", pack.publisher));
            packViewHolder.stickerCountLabel.setText(String.format(Locale.getDefault(), activity.getString(R.string.sticker_count_label), stickers.size()));

            if (showStatus) {
                packViewHolder.userControl.setVisibility(View.VISIBLE);
                packViewHolder.statusLabel.setVisibility(View.VISIBLE);
                packViewHolder.statusLabel.setText(StorageHelper.getStatusLabel(activity, pack.status));
            }

            // Previews fill these views in this order.
            ImageView[] icons = {packViewHolder.icon1, packViewHolder.icon2, packViewHolder.icon3, packViewHolder.icon4};

            // previewCount is the smaller of maxStickerPreviews and the sticker count: a pack of 2
            // stickers fills icons 1 and 2 and leaves icons 3 and 4 untouched by this bind.
            int previewCount = maxStickerPreviews;
            if (stickers.size() < previewCount)
                previewCount = stickers.size();

            for (int i = 0; i < previewCount; i++) {
                String identifier = pack.identifier;
                String fileName = stickers.get(i).fileName;

                String uriString = storage.getStickerWebpUrl(identifier, fileName);

                // asBitmap loads a still image, showing the placeholder until it arrives.
                Glide.with(activity)
                        .asBitmap()
                        .load(uriString)
                        .placeholder(R.drawable.placeholder_icon)
                        .into(icons[i]);
            }

            if (pack.animatedStickerPack)
                packViewHolder.animatedIcon.setVisibility(View.VISIBLE);
            else
                packViewHolder.animatedIcon.setVisibility(View.GONE);

            // Both listeners capture the position at bind time, so a tap reports the index this
            // row had when it was last bound.
            packViewHolder.cardWrapper.setOnClickListener(v -> onPackClicked(position, v));
            packViewHolder.userControl.setOnClickListener(v -> onPackButtonClicked(position, v));

        }
        else if (holder instanceof LocalAdViewHolder) {

            LocalAdViewHolder viewHolder = (LocalAdViewHolder)holder;
            StickerPack pack = packs.get(position);

            String uriString = storage.getAdUrl(pack.adFilename);

            Glide.with(activity)
                    .asGif()
                    .load(uriString)
                    .placeholder(R.drawable.ad_placeholder)
                    .into(viewHolder.banner);

            viewHolder.banner.setOnClickListener(v -> onAdClicked(pack, v));

        }
        else if (holder instanceof BannerAdViewHolder) {
            BannerAdViewHolder viewHolder = (BannerAdViewHolder)holder;


            // A new banner is requested on every bind of this row; a failed request or show is
            // ignored and the container stays as laid out.
            TapsellPlus.requestStandardBannerAd(activity, activity.getString(R.string.tapsell_zone_id), TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
                @Override
                public void response(TapsellPlusAdModel tapsellAd) {
                    super.response(tapsellAd);
                    String standardBannerResponseId = tapsellAd.getResponseId();
                    // Shows the ad in the holder's container by its response id, and passes that
                    // id and container to the listener only once the ad is opened.
                    TapsellPlus.showStandardBannerAd(activity, standardBannerResponseId, viewHolder.banner, new AdShowListener() {
                        @Override
                        public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                            super.onError(tapsellPlusErrorModel);
                        }

                        @Override
                        public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                            super.onOpened(tapsellPlusAdModel);
                            if (listener != null)
                                listener.onAdOpened(standardBannerResponseId, viewHolder.banner);
                        }
                    });

                }

                @Override
                public void error(String error) {}
            });

        }
        else if (holder instanceof RetryViewHolder) {
            RetryViewHolder retryViewHolder = (RetryViewHolder)holder;
            retryViewHolder.retryWrapper.setOnClickListener(v -> onRetryClicked(position, v));
        }
        else {
            EndViewHolder endViewHolder = (EndViewHolder)holder;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view, errorView;
        // View types: 2 retry row, 3 network banner, 4 local GIF ad, 5 end row, anything else a
        // pack card.
        if (viewType == 2) {
            errorView = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_error_layout, parent, false);
            return new RetryViewHolder(errorView);
        }
        else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_layout, parent, false);
            return new BannerAdViewHolder(view);
        }
        else if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_ad_layout, parent, false);
            return new LocalAdViewHolder(view);
        }
        else if (viewType == 5) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_finish_layout, parent, false);
            return new EndViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_pack_card_view_layout, parent, false);
            return new PackViewHolder(view);
        }

    }

    /**
     * Callbacks for the owning screen; positions are adapter positions, which here equal indexes
     * into the packs list since the adapter adds no rows of its own.
     */
    public interface PackListener {

        void onPackTapped(int position);

        void onAdOpened(String responseId, ViewGroup viewGroup);

        void onRetryRequested(boolean fromStart, int position);

        void onPackButtonTapped(int position);

        void onLoadMore();

    }

    /**
     * Holds the views of one pack card; the four icon views are the only preview slots.
     */
    public class PackViewHolder extends RecyclerView.ViewHolder {

        CardView cardWrapper;
        TextView nameLabel;
        TextView publisherLabel;
        TextView stickerCountLabel;
        TextView statusLabel;
        ImageView userControl;
        ImageView icon1, icon2, icon3, icon4;
        ImageView animatedIcon;

        PackViewHolder(View itemView) {
            super(itemView);
            cardWrapper = itemView.findViewById(R.id.card_view_wrapper);
            LinearLayout iconsWrapper = itemView.findViewById(R.id.icon_wrapper);
            nameLabel = itemView.findViewById(R.id.name_label);
            publisherLabel = itemView.findViewById(R.id.publisher_label);
            stickerCountLabel = itemView.findViewById(R.id.sticker_count_label);
            userControl = itemView.findViewById(R.id.user_control_iv);
            statusLabel = itemView.findViewById(R.id.status_label);
            icon1 = itemView.findViewById(R.id.icon_1_iv);
            icon2 = itemView.findViewById(R.id.icon_2_iv);
            icon3 = itemView.findViewById(R.id.icon_3_iv);
            icon4 = itemView.findViewById(R.id.icon_4_iv);
            animatedIcon = itemView.findViewById(R.id.animated_sticker_iv);
        }

    }

    public class LocalAdViewHolder extends RecyclerView.ViewHolder {

        ImageView banner;

        LocalAdViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.standard_banner);
        }

    }

    public class BannerAdViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout banner;

        BannerAdViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.standard_banner);
        }

    }

    public class RetryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout retryWrapper;

        RetryViewHolder(View itemView) {
            super(itemView);
            retryWrapper = itemView.findViewById(R.id.try_again_layout_wrapper);
        }

    }

    public class EndViewHolder extends RecyclerView.ViewHolder {

        EndViewHolder(View itemView) {
            super(itemView);

        }

    }
}
