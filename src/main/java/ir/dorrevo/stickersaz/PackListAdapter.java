/*
 * Shows sticker packs in a RecyclerView, optionally preceded by one advertisement row. headerCount
 * is 1 when showAdHeader is set, and every adapter position is shifted by it: getItemCount adds
 * it, pack rows read packs at position - headerCount, and click callbacks report that shifted
 * index to PackActionListener. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder either requests a network banner ad, loads a local
 * animated ad image with a link, or fills a pack card.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusBannerType;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.List;

public class PackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<StickerPack> packs;
    private Activity activity;
    private PackActionListener listener;
    private boolean showAdHeader;
    private boolean useLocalAd;
    private String localAdImage, linkUrl;
    private StorageHelper storage;
    /**
     * 0 or 1; subtracted from adapter positions so listener indices point into packs.
     */
    private int headerCount = 0;

    PackListAdapter(Activity activity, List<StickerPack> packs,
                    boolean showAdHeader, boolean useLocalAd, String localAdImage,
                    String localAdLink, PackActionListener listener) {
        this.activity = activity;
        this.storage = new StorageHelper(activity);
        this.listener = listener;
        this.packs = packs;
        this.showAdHeader = showAdHeader;
        this.useLocalAd = useLocalAd;
        this.localAdImage = localAdImage;
        this.linkUrl = localAdLink;
        if (this.showAdHeader) headerCount++;
    }

    private void openLink(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // linkUrl is the localAdLink given to the constructor; it opens in whatever app handles
        // ACTION_VIEW for that URI.
        intent.setData(Uri.parse(linkUrl));
        activity.startActivity(intent);
    }

    private void onPackClick(int position, View v) {
        // Example: with the ad header shown, a tap on adapter position 3 reports pack index 2.
        if (listener != null)
            listener.onPackClick(position - headerCount);
    }

    private void onRemoveClick(int position, View v) {
        if (listener != null)
            listener.onRemoveClick(position - headerCount);
    }

    @Override
    public int getItemCount() {
        return packs.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be an ad row, and only when showAdHeader is set; 4 selects the local
        // image ad, 3 the network banner, 1 a pack card.
        if (position == 0 && showAdHeader) {
            if (useLocalAd) return 4;
            return 3;
        }
        return 1;
    }

    public class PackViewHolder extends RecyclerView.ViewHolder {
        TextView nameLabel;
        ImageView trayIcon, removeIcon, animatedIcon;
        CardView wrapperCard;

        PackViewHolder(View v) {
            super(v);
            wrapperCard = v.findViewById(R.id.wrapper_card_view);
            trayIcon = v.findViewById(R.id.tray_icon);
            removeIcon = v.findViewById(R.id.remove_icon);
            animatedIcon = v.findViewById(R.id.is_animated_iv);
            nameLabel = v.findViewById(R.id.name_label);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 3 or 4 gets a pack card.
        if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_layout, parent, false);
            return new BannerViewHolder(v);
        }
        if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.local_ad_layout, parent, false);
            return new ImageViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pack_card_view_layout, parent, false);
        return new PackViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerHolder
                    = (BannerViewHolder) holder;
            String zoneId = activity.getString(R.string.tapsell_zone_id);
            // A new banner request is made each time this row is bound; when it answers, its
            // response id is used to show the ad in the holder's bannerLayout. Request errors are
            // ignored, so the layout stays as inflated.
            TapsellPlus.requestStandardBannerAd(activity, zoneId,
                    TapsellPlusBannerType.BANNER_320x50,
                    new AdRequestCallback() {
                        @Override
                        public void response(TapsellPlusAdModel response) {
                            super.response(response);
                            String responseId = response.getResponseId();
                            TapsellPlus.showStandardBannerAd(activity, responseId,
                                    bannerHolder.bannerLayout,
                                    new AdShowListener() {
                                        @Override
                                        public void onOpened(
                                                TapsellPlusAdModel model) {
                                            super.onOpened(model);
                                            // The listener gets the response id and the layout
                                            // once the ad opens.
                                            if (listener != null) {
                                                listener.onAdShown(responseId, bannerHolder.bannerLayout);
                                            }
                                        }

                                        @Override
                                        public void onError(
                                                TapsellPlusErrorModel errorModel) {
                                            super.onError(errorModel);
                                        }
                                    });
                        }

                        @Override
                        public void error(String message) {
                        }
                    });
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            // The stored image name is turned into a URL by StorageHelper and loaded as an
            // animated GIF, with a placeholder until it arrives.
            String url = storage.getAdUrl(this.localAdImage);
            Glide.with(activity)
                    .asGif()
                    .load(url)
                    .placeholder(R.drawable.ad_placeholder)
                    .into(imageViewHolder.bannerImage);
            imageViewHolder.bannerImage.setOnClickListener(this::openLink);
        } else {
            PackViewHolder packHolder = (PackViewHolder) holder;
            StickerPack pack = packs.get(position - headerCount);
            packHolder.nameLabel.setText(pack.name);
            StorageHelper storage = new StorageHelper(activity);
            // The tray icon is tray_image.png inside the pack's subdirectory, keyed by
            // pack.identifier.
            String trayImagePath = storage.getSubdirectoryPath(pack.identifier) + "tray_image.png";
            // The memory cache is skipped, so each bind loads the tray image again instead of
            // reusing a bitmap held in memory, while the disk cache may still serve it.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);
            Glide.with(activity)
                    .asBitmap()
                    .load(trayImagePath)
                    .apply(options)
                    .placeholder(R.drawable.placeholder_icon)
                    .into(packHolder.trayIcon);
            // position is captured at bind time; onPackClick and onRemoveClick subtract
            // headerCount before calling the listener.
            packHolder.wrapperCard.setOnClickListener(v
                    -> onPackClick(position, v));
            packHolder.removeIcon.setOnClickListener(v
                    -> onRemoveClick(position, v));
            // The animated marker shows only for packs flagged animatedStickerPack.
            packHolder.animatedIcon.setVisibility(pack.animatedStickerPack
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callbacks receive indices into packs, not adapter positions.
     */
    public interface PackActionListener {
        void onPackClick(int position);

        void onAdShown(String responseId, ViewGroup layout);

        void onRemoveClick(int position);
    }
}
