/*
 * Feeds a RecyclerView with the stickers of one downloaded pack: a header row with the pack's name
 * and publisher, an optional ad row, then one image per sticker. headerCount starts at 1 for the
 * pack header and becomes 2 when the ad row is shown. It is subtracted from adapter positions both
 * to find the sticker to draw and to report taps to StickerClickListener. The ad row is either a
 * network banner, whose opening is reported back through the listener, or a local animated image
 * that opens a link when tapped. Sticker images are loaded with Glide from the pack's storage
 * subdirectory.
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

public class DownloadedStickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private StickerClickListener listener;
  private Activity activity;
  /**
   * Counts the rows before the first sticker: always the pack header, plus the ad row when
   * showHeaderAd is set.
   */
  private int headerCount = 1;
  private List<Sticker> stickers;
  private StorageHelper storage;
  private StickerPack pack;
  private boolean showHeaderAd;
  private boolean useLocalAd;
  private String adFilename;
  private String linkUrl;

  DownloadedStickerListAdapter(Activity activity, StickerPack pack, boolean showHeaderAd, boolean useLocalAd,
                               String adFilename, String linkUrl, StickerClickListener listener) {
    this.showHeaderAd = showHeaderAd;
    if (this.showHeaderAd) headerCount++;

    this.useLocalAd = useLocalAd;

    this.activity = activity;
    this.storage = new StorageHelper(activity);
    // The stickers list is taken from the pack once here, so every sticker index refers to that
    // list.
    this.stickers = pack.getStickers();
    this.pack = pack;
    this.listener = listener;
    this.adFilename = adFilename;
    this.linkUrl = linkUrl;
  }

    /**
     * Opens linkUrl through ACTION_VIEW; the View parameter lets it serve as a click-listener
     * method reference.
     */
    private void openLink(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(linkUrl));
        activity.startActivity(intent);
    }

    /**
     * Reports a sticker index, not an adapter position: with the ad shown, position 2 becomes
     * sticker 0.
     */
    private void onStickerClick(int position, View v) {
    if (listener != null) {
      listener.onStickerOpen(position - headerCount);
    }
  }

  @Override
  public int getItemCount() {
    // Example: 30 stickers give 32 rows with the ad shown and 31 without it.
    return stickers.size() + headerCount;
  }

  // 0 = pack header, 1 = sticker, 2 = banner ad, 3 = local image ad
  @Override
  public int getItemViewType(int position) {
    // Position 0 is always the pack header; position 1 is the ad row only when the ad is shown,
    // otherwise it is the first sticker.
    switch (position) {
      case 0: {
        return 0;
      }

      case 1: {
                if (showHeaderAd) {
                    return useLocalAd ? 3 : 2;
                } else {
                    return 1;
                }
      }

      default: {
        return 1;
      }
    }
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
      // The %s format with the default locale passes the name and publisher through as text.
      headerHolder.nameLabel.setText(String.format(Locale.getDefault(), "%s", pack.name));
      headerHolder.publisherLabel.setText(String.format(Locale.getDefault(), "%s", pack.publisher));
      // The badge is only ever made visible here, never hidden, so a static pack keeps the
      // layout's initial visibility.
      if (pack.animatedStickerPack) { headerHolder.animatedIcon.setVisibility(View.VISIBLE); }

    } else if (holder instanceof BannerViewHolder) {
            final BannerViewHolder bannerHolder = (BannerViewHolder) holder;
            // Follows the same flow as the pack list: each bind requests a new 320x50 banner for
            // the resource zone id, and shows it only when the request answers.
            String zoneId = activity.getString(R.string.tapsell_zone_id);
                        TapsellPlus.requestStandardBannerAd(activity, zoneId, TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
                            @Override
                            public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                                super.response(tapsellPlusAdModel);
                                String responseId = tapsellPlusAdModel.getResponseId();
                                TapsellPlus.showStandardBannerAd(activity, responseId, bannerHolder.bannerLayout, new AdShowListener() {
                                    @Override
                                    public void onOpened(TapsellPlusAdModel adModel) {
                                        super.onOpened(adModel);
                                        if (listener != null) {
                                            // The listener receives the id and the container so it
                                            // can destroy this banner later.
                                            listener.onBannerShown(responseId, bannerHolder.bannerLayout);
                                        }
                                    }

                                    @Override
                                    public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                                        super.onError(tapsellPlusErrorModel);
                                    }
                                });
                            }

                            // Request failures do nothing, and the ad row stays in place.
                            @Override
                            public void error(String message) {

                            }
                        });
    } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            // The local ad is decoded as a GIF from the path StorageHelper builds from adFilename,
            // with a placeholder shown until it loads.
            String adImagePath = storage.getAdUrl(adFilename);
            Glide.with(activity).asGif()
                            .load(adImagePath)
                            .placeholder(R.drawable.ad_placeholder)
                            .into(imageHolder.bannerImage);
            imageHolder.bannerImage.setOnClickListener(this::openLink);

    } else {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
      // Captures this bind's position; onStickerClick shifts it by headerCount.
      stickerViewHolder.stickerImage.setOnClickListener((view) -> onStickerClick(position, view));

            String subdirectoryPath = storage.getSubdirectoryPath(pack.identifier);
            // The sticker's file name is appended directly to the pack's subdirectory path;
            // position minus headerCount gives the sticker index.
            String imagePath = subdirectoryPath + stickers.get(position - headerCount).fileName;
            Glide.with(activity).asBitmap().load(imagePath)
                            .placeholder(R.drawable.placeholder_icon)
                            .into(stickerViewHolder.stickerImage);

    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Type 0 gets the header layout, 2 the banner and 3 the local ad image; everything else,
    // meaning type 1, gets a sticker cell.
    if (viewType == 0) {
      View headerView =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.downloaded_pack_details_header_layout, parent, false);
      return new HeaderViewHolder(headerView);
    } else if (viewType == 2) {
      View bannerView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_layout, parent, false);
      return new BannerViewHolder(bannerView);
    } else if (viewType == 3) {
            View localAdView =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.local_ad_layout, parent, false);
            return new ImageViewHolder(localAdView);
        } else {
      View itemView =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.pack_details_sticker_layout, parent, false);
      return new StickerViewHolder(itemView);
    }
  }

  /**
   * onStickerOpen receives indexes into the pack's sticker list that are already shifted past the
   * header rows.
   */
  public interface StickerClickListener {
    void onStickerOpen(int position);
    void onBannerShown(String responseId, ViewGroup bannerContainer);
  }

  /**
   * Holds the header's labels and animated badge, looked up once when the row is inflated.
   */
  public class HeaderViewHolder extends RecyclerView.ViewHolder {

    TextView nameLabel;
    TextView publisherLabel;
    ImageView animatedIcon;

    HeaderViewHolder(View itemView) {
      super(itemView);

            nameLabel = itemView.findViewById(R.id.name_label);
            publisherLabel = itemView.findViewById(R.id.details_label);
            animatedIcon = itemView.findViewById(R.id.is_animated_icon);
        }
    }

  public class StickerViewHolder extends RecyclerView.ViewHolder {

    ImageView stickerImage;

    StickerViewHolder(View itemView) {
      super(itemView);
            stickerImage = itemView.findViewById(R.id.image_view);
        }
    }
}
