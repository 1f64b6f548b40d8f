/*
 * Feeds the pack grid, optionally with one ad header at adapter position 0. getItemViewType picks
 * a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder loads a pack
 * preview, requests a Tapsell banner or shows a local GIF ad. headerOffset converts between
 * adapter positions and pack indexes in both directions: clicks subtract it before PreviewListener
 * sees them, and refreshItem adds it before notifying. Downloaded state is read from disk on each
 * bind, so refreshing an item redraws its gray or full-color look.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusBannerType;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.io.File;
import java.util.List;

public class MagicPackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //*************Objects*********
    private Activity activity;
    private List<MagicPackModel> packs;
    private StorageHelper appHelper;
    private PreviewListener listener;
    //*************DataHolders*****
    private boolean showAdHeader;
    private boolean useLocalAd;
    private String adImageUrl;
    private String adClickUrl;
    /**
     * 1 when the ad header is shown, else 0; every mapping between adapter positions and pack
     * indexes goes through it.
     */
    private int headerOffset = 0;

    /**
     * onPreviewClick receives a pack index; onAdShown receives the banner id and container the
     * host must destroy later.
     */
    public interface PreviewListener {
        void onPreviewClick(int position);

        void onAdShown(final String responseId, final ViewGroup container);
    }

    MagicPackListAdapter(Activity activity, List<MagicPackModel> packs, boolean showAdHeader, boolean useLocalAd, String adImageUrl, String adClickUrl, PreviewListener listener) {
        this.activity = activity;
        this.packs = packs;
        appHelper = new StorageHelper(activity);
        this.listener = listener;
        this.showAdHeader = showAdHeader;
        this.useLocalAd = useLocalAd;
        this.adImageUrl = adImageUrl;
        this.adClickUrl = adClickUrl;

        if (showAdHeader) headerOffset = 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // 1 is a pack preview, 2 a Tapsell banner and 3 a local image ad; only position 0 can
            // be an ad, and only when showAdHeader is set.
            if (showAdHeader) return useLocalAd ? 3 : 2;
            else return 1;
        } else return 1;
    }

    private void onItemClicked(int position, View view) {
        if (listener != null)
            listener.onPreviewClick(position - headerOffset);
    }

    private void onAdClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(adClickUrl));

        activity.startActivity(intent);
    }

    // position is a pack index; the ad header shifts adapter positions
    public void refreshItem(int position) {
        // With a header, refreshItem(2) notifies adapter position 3.
        notifyItemChanged(position + headerOffset);
    }

    @Override
    public int getItemCount() {
        // With a header, 5 packs give 6 rows.
        return packs.size() + headerOffset;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MagicPackListAdapter.PreviewViewHolder) {
            MagicPackListAdapter.PreviewViewHolder previewViewHolder = (PreviewViewHolder) holder;

            //load preview image to view
            String imageUrl = new SettingsStore(activity).getServerAddress() + "/stuff/magic_packs/" + packs.get(position - headerOffset).fileName + "/" + packs.get(position - headerOffset).fileName + ".png";
            Glide.with(activity)
                    .load(imageUrl)
                    .centerInside()
                    .placeholder(R.drawable.placeholder_icon)
                    .into(previewViewHolder.previewImage);

            //make gray pack not downloaded
            File file = new File(appHelper.getStickerSazPath(
                    "stuff/rawSticker/" + packs.get(position - headerOffset).fileName,
                    false));

            // A missing folder grays the image; otherwise the filter and alpha are reset, since a
            // recycled holder may still carry the gray look of another pack.
            if (!file.exists())
                // set image grayscale
                appHelper.setImageGrayscale(previewViewHolder.previewImage);
            else {
                previewViewHolder.previewImage.clearColorFilter();
                previewViewHolder.previewImage.setImageAlpha(255);
            }

            // handle item click
            previewViewHolder.previewImage.setOnClickListener(view -> onItemClicked(position, view));
        } else if (holder instanceof BannerViewHolder) {
            final BannerViewHolder viewHolder = (BannerViewHolder) holder;

            // A banner is requested on each bind of the header; its response id reaches the
            // activity only from onOpened.
            TapsellPlus.requestStandardBannerAd(activity, activity.getString(R.string.tapsell_zone_id), TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
                @Override
                public void response(TapsellPlusAdModel model) {
                    super.response(model);

                    final String standardBannerResponseId = model.getResponseId();

                    TapsellPlus.showStandardBannerAd(activity, standardBannerResponseId, viewHolder.bannerLayout, new AdShowListener() {
                        @Override
                        public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                            super.onOpened(tapsellPlusAdModel);

                            if (listener != null)
                                listener.onAdShown(standardBannerResponseId, viewHolder.bannerLayout);
                        }

                        @Override
                        public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                            super.onError(tapsellPlusErrorModel);
                        }
                    });
                }

                @Override
                public void error(String response) {

                }
            });
        } else {
            // Any other holder is the local ad, since onCreateViewHolder makes only these three
            // kinds.
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

            //load local show image
            String adUrl = appHelper.getAdUrl(adImageUrl);

            // Loaded as an animated GIF; a tap opens adClickUrl through an ACTION_VIEW intent.
            Glide.with(activity)
                    .asGif()
                    .load(adUrl)
                    .placeholder(R.drawable.ad_placeholder)
                    .into(imageViewHolder.bannerImage);

            //click listener
            imageViewHolder.bannerImage.setOnClickListener(view -> onAdClicked(view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) { // tapsell banner
            View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_layout, parent, false);

            return new BannerViewHolder(adView);
        } else if (viewType == 3) { // local banner
            View localAdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_ad_layout, parent, false);

            return new ImageViewHolder(localAdView);
        } else {
            // Previews inflate from the activity, while the ad layouts use the parent's context.
            View view = LayoutInflater.from(activity).inflate(R.layout.magic_pack_preview_item_layout, parent, false);
            return new MagicPackListAdapter.PreviewViewHolder(view);
        }
    }

    public class PreviewViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;

        PreviewViewHolder(View itemView) {
            super(itemView);

            previewImage = itemView.findViewById(R.id.image_view);
        }
    }
}
