/*
 * Lays out a pack's detail screen as one list: a header row with name, publisher, counts, size and
 * a like toggle, an optional ad row, then one row per sticker. headerCount tracks how many rows
 * come before the stickers (1, or 2 when ads are on), and every sticker index is the adapter
 * position minus it. Whether the ad row is a network banner or a local GIF with a link is fixed in
 * the constructor. Sticker taps, like taps and opened banner ads go to a StickerListener, and
 * setPack swaps the pack the header shows.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * The adapter showing the stickers in a pack for exploring
 */
public class ExploreStickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<Sticker> stickers;

    /**
     * Only matters when showAds is true: picks the local GIF row over the network banner.
     */
    private boolean showLocalAd;
    private boolean showAds;
    /**
     * File name of the local ad GIF and the link a tap on it opens.
     */
    private String adFilename;
    private String adLink;
    private StickerListener listener;
    private StickerPack pack;

    /**
     * Rows before the first sticker: the header, plus the ad row when showAds is set.
     */
    private int headerCount = 1;

    private StorageHelper storage;

    /**
     * When true, like and download counts go through StorageHelper.formatCount instead of being
     * printed in full.
     */
    private boolean shortCounts;

    /**
     * The sticker list is read from the pack here once; setPack does not replace it.
     */
    ExploreStickerListAdapter(Activity activity, StickerPack pack, boolean showAds, boolean showLocalAd, String adFilename, String adLink, boolean shortCounts, StickerListener listener) {
        this.showAds = showAds;
        if (showAds)
            headerCount = 2;
        this.showLocalAd = showLocalAd;
        this.activity = activity;
        this.storage = new StorageHelper(activity);
        this.stickers = pack.getStickers();
        this.pack = pack;
        this.listener = listener;
        this.shortCounts = shortCounts;
        this.adFilename = adFilename;
        this.adLink = adLink;
    }

    /**
     * Passes the checkbox itself so the listener can read or change its state; this adapter never
     * toggles it.
     */
    private void onLikeClicked(PackHeaderViewHolder viewHolder, View view) {
        if (listener != null)
            listener.onLikeToggled(viewHolder.likeCheckBox);
    }

    /**
     * Converts an adapter position to a sticker index: with ads on, position 5 is sticker 3.
     */
    private void onStickerClicked(int position, View view) {
        if (listener != null)
            listener.onStickerTapped(position - headerCount);
    }

    private void onAdLinkClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(adLink));
        activity.startActivity(intent);
    }

    /**
     * Only the header row is refreshed; sticker rows keep the list read in the constructor but
     * take the new pack's identifier for their URLs when they are next bound.
     */
    public void setPack(StickerPack pack) {
        this.pack = pack;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        // With 10 stickers and ads on, this is 12.
        return stickers.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header (0); position 1 is the ad row when showAds is set, 3 for a
        // local GIF and 2 for a banner, else a sticker (1); every later position is a sticker.
        switch (position) {
            case 0:
                return 0;
            case 1:
                return showAds ? (showLocalAd ? 3 : 2) : 1;
            default:
                return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof PackHeaderViewHolder) {

            String likeCountText, downloadCountText;

            if (shortCounts) {
                likeCountText = StorageHelper.formatCount(pack.likeCount);
                downloadCountText = StorageHelper.formatCount(pack.downloadCount);
            }
            else {
                // %d with the default locale prints digits in that locale's form.
                likeCountText = String.format(Locale.getDefault(), "%d", pack.likeCount);
                downloadCountText = String.format(Locale.getDefault(), "%d", pack.downloadCount);
            }

            PackHeaderViewHolder packHeaderViewHolder = (PackHeaderViewHolder)holder;

            packHeaderViewHolder.nameLabel.setText(String.format(Locale.getDefault(), "%s", pack.name));
            packHeaderViewHolder.detailsLabel.setText(String.format(Locale.getDefault(), "%s", pack.publisher));
            packHeaderViewHolder.downloadCountLabel.setText(downloadCountText);
            packHeaderViewHolder.likeCountLabel.setText(likeCountText);
            packHeaderViewHolder.packSizeLabel.setText(String.format(Locale.getDefault(), "%s", new StorageHelper(activity).formatFileSize(pack.getTotalSize())));
            packHeaderViewHolder.stickerCountLabel.setText(String.format(Locale.getDefault(), "%d", stickers.size()));
            // The checkbox comes from the pack on each bind, so a rebound header shows
            // pack.likedByUser, not the last tap.
            packHeaderViewHolder.likeCheckBox.setChecked(pack.likedByUser);
            packHeaderViewHolder.likeWrapper.setOnClickListener(v -> onLikeClicked(packHeaderViewHolder, v));

            // The animated marker shows for an animated pack only, also on a recycled header.
            packHeaderViewHolder.animatedIcon.setVisibility(pack.animatedStickerPack ? View.VISIBLE : View.GONE);
        }
        else if (holder instanceof StickerViewHolder) {
            StickerViewHolder viewHolder = (StickerViewHolder)holder;

            // The lambda captures the adapter position at bind time; onStickerClicked subtracts
            // headerCount from it.
            viewHolder.stickerImage.setOnClickListener(v -> onStickerClicked(position, v));

            // stickerPosition starts at 0, while the first sticker row sits at position
            // headerCount.
            int stickerPosition = position - headerCount;

            String fileName = stickers.get(stickerPosition).fileName;
            String uriString = storage.getStickerWebpUrl(pack.identifier, fileName);

            Glide.with(activity)
                    .asBitmap()
                    .load(uriString)
                    .centerInside()
                    .placeholder(R.drawable.placeholder_icon)
                    .into(viewHolder.stickerImage);

        }
        else if (holder instanceof BannerAdViewHolder) {
            BannerAdViewHolder viewHolder = (BannerAdViewHolder)holder;


            // A new banner is requested on every bind of this row; a failed request or show is
            // ignored.
            TapsellPlus.requestStandardBannerAd(activity, activity.getString(R.string.tapsell_zone_id), TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
                @Override
                public void response(TapsellPlusAdModel tapsellAd) {
                    super.response(tapsellAd);
                    String standardBannerResponseId = tapsellAd.getResponseId();
                    TapsellPlus.showStandardBannerAd(activity, standardBannerResponseId, viewHolder.banner, new AdShowListener() {
                        @Override
                        public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                            super.onError(tapsellPlusErrorModel);
                        }

                        @Override
                        public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                            super.onOpened(tapsellPlusAdModel);
                            // The listener hears of the ad only when it is opened.
                            if (listener != null)
                                listener.onAdShown(standardBannerResponseId, viewHolder.banner);
                        }
                    });

                }

                @Override
                public void error(String error) {}
            });

        }
        else {
            // The only holder left is the local ad, created for view type 3.
            LocalAdViewHolder viewHolder = (LocalAdViewHolder)holder;


            String uriString = storage.getAdUrl(adFilename);

            Glide.with(activity)
                    .asGif()
                    .load(uriString)
                    .placeholder(R.drawable.ad_placeholder)
                    .into(viewHolder.banner);

            viewHolder.banner.setOnClickListener(v -> onAdLinkClicked(v));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // View types: 0 header, 2 network banner, 3 local GIF ad, anything else a sticker row.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pack_details_header_layout, parent, false);
            return new PackHeaderViewHolder(view);
        }
        else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_layout, parent, false);
            return new BannerAdViewHolder(view);
        }
        else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_ad_layout, parent, false);
            return new LocalAdViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pack_details_sticker_layout, parent, false);
            return new StickerViewHolder(view);
        }

    }

    /**
     * stickerPosition is already an index into the pack's stickers, not an adapter position.
     */
    public interface StickerListener {

        void onStickerTapped(int stickerPosition);

        void onAdShown(String responseId, ViewGroup viewGroup);

        void onLikeToggled(CheckBox likeCheckbox);

    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView stickerImage;

        StickerViewHolder(View itemView) {
            super(itemView);
            stickerImage = itemView.findViewById(R.id.image_view);
        }

    }

    public class PackHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView detailsLabel;
        TextView downloadCountLabel;
        TextView likeCountLabel;
        TextView stickerCountLabel;
        TextView packSizeLabel;
        LinearLayout likeWrapper;
        CheckBox likeCheckBox;
        ImageView animatedIcon;

        PackHeaderViewHolder(View itemView) {
            super(itemView);

            likeWrapper = itemView.findViewById(R.id.like_icon_wrapper);
            nameLabel = itemView.findViewById(R.id.name_label);
            detailsLabel = itemView.findViewById(R.id.details_label);
            likeCountLabel = itemView.findViewById(R.id.like_count_label);
            downloadCountLabel = itemView.findViewById(R.id.download_count_label);
            stickerCountLabel = itemView.findViewById(R.id.pack_count_label);
            packSizeLabel = itemView.findViewById(R.id.pack_size_label);
            likeCheckBox = itemView.findViewById(R.id.like_icon_cb);
            animatedIcon = itemView.findViewById(R.id.is_animated_icon);

        }

    }

    public class BannerAdViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout banner;

        BannerAdViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.standard_banner);
        }

    }

    public class LocalAdViewHolder extends RecyclerView.ViewHolder {

        ImageView banner;

        LocalAdViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.standard_banner);
        }

    }
}
