/*
 * Feeds a RecyclerView with a list of downloaded sticker packs, optionally preceded by one ad row
 * at position 0. That row is either a network banner or a locally stored animated image. The
 * constructor fixes whether the header exists, and headerCount (0 or 1) is then subtracted from
 * adapter positions to find the pack index, both when binding and when reporting clicks. Row taps
 * and remove taps reach the OnPackActionListener as pack indexes, and a banner that opens is
 * reported through the same listener so its owner can destroy it later. The packs list is held by
 * reference, so the owner changes it and then notifies the adapter.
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

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusBannerType;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.List;

public class DownloadedPackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final OnPackActionListener listener;
  private final StorageHelper storage;
  private Activity activity;
  private List<StickerPack> packs;
  /**
   * Number of rows placed before the first pack: 1 when the header ad is shown, else 0, set once
   * in the constructor.
   */
  private int headerCount = 0;
  private boolean useLocalAd;

  private boolean showHeaderAd;

  /**
   * Name of the local ad image, turned into a loadable path by StorageHelper.getAdUrl when the
   * image header is bound.
   */
  private String adFilename;

  /**
   * Target URI of the ACTION_VIEW intent fired when the local ad image is tapped.
   */
  private String linkUrl;

  DownloadedPackListAdapter(
      Activity activity, List<StickerPack> packs, boolean showHeaderAd, boolean useLocalAd, String adFilename,
                  String linkUrl, OnPackActionListener listener) {
    this.activity = activity;
    this.listener = listener;
    this.packs = packs;
    this.storage = new StorageHelper(activity);
    this.showHeaderAd = showHeaderAd;
        this.useLocalAd = useLocalAd;
        this.adFilename = adFilename;
        this.linkUrl = linkUrl;
    if (showHeaderAd) headerCount++;
  }

    /**
     * Opens linkUrl with whatever handles ACTION_VIEW for that URI; the View parameter lets it
     * serve as a method reference for setOnClickListener.
     */
    private void openLink(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(linkUrl));
        activity.startActivity(intent);
    }

    /**
     * Converts the adapter position to a pack index before notifying the listener; with the header
     * ad shown, position 3 becomes pack 2.
     */
    private void onPackClick(int position, View v) {
    if (listener != null) {
      listener.onPackOpen(position - headerCount);
    }
  }

  /**
   * Applies the same position-to-index shift as onPackClick, so the listener can index its pack
   * list directly.
   */
  private void onRemoveClick(int position, View v) {
    if (listener != null) {
      listener.onRemoveRequested(position - headerCount);
    }
  }

  @Override
  public int getItemCount() {
    // One row per pack plus the optional header, e.g. 5 packs with the ad shown gives 6 rows.
    return packs.size() + headerCount;
  }

  // 1 = pack row, 3 = banner ad header, 4 = local image ad header
  @Override
  public int getItemViewType(int position) {
    // Only position 0 can be a header, and only when showHeaderAd is set; useLocalAd then picks
    // the image ad (4) over the network banner (3).
    if (position == 0 && showHeaderAd) {
            return useLocalAd ? 4 : 3;
    }
    return 1;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    if (holder instanceof BannerViewHolder) {
            final BannerViewHolder bannerHolder = (BannerViewHolder) holder;
      // Each bind requests a fresh 320x50 banner for the zone id from resources; the ad is shown
      // only after the request answers.
      String zoneId = activity.getString(R.string.tapsell_zone_id);
                        TapsellPlus.requestStandardBannerAd(activity, zoneId, TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
                            @Override
                            public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                                super.response(tapsellPlusAdModel);
                                // The response id identifies the loaded ad to TapsellPlus, both
                                // for showing it here and for destroying it later.
                                String responseId = tapsellPlusAdModel.getResponseId();
                                TapsellPlus.showStandardBannerAd(activity, responseId, bannerHolder.bannerLayout, new AdShowListener() {
                                    @Override
                                    public void onOpened(TapsellPlusAdModel adModel) {
                                        super.onOpened(adModel);
                                        // Hands the id and container to the listener, which needs
                                        // both to destroy the banner when its screen goes away.
                                        if (listener != null) {
                                            listener.onBannerShown(responseId, bannerHolder.bannerLayout);
                                        }
                                    }

                                    @Override
                                    public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                                        super.onError(tapsellPlusErrorModel);
                                    }
                                });
                            }

                            // Nothing is done on a failed request; the header row keeps its place
                            // in the list.
                            @Override
                            public void error(String message) {

                            }
                        });

    } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            String adImagePath = storage.getAdUrl(adFilename);
            Glide.with(activity).asGif()
                            .load(adImagePath)
                            .placeholder(R.drawable.ad_placeholder)
                            .into(imageHolder.bannerImage);
            imageHolder.bannerImage.setOnClickListener(this::openLink);

    } else {
            PackViewHolder packViewHolder = (PackViewHolder) holder;
      // Subtracting headerCount skips the ad row; position 0 never reaches this branch when the
      // header is shown, because its view type is not 1.
      StickerPack pack = packs.get(position - headerCount);
      packViewHolder.nameLabel.setText(pack.name);

            // The tray icon is read from a fixed file name appended directly to the pack's
            // subdirectory path from StorageHelper.
            String trayPath = storage.getSubdirectoryPath(pack.identifier) + "tray_image.png";
            Glide.with(activity).asBitmap().load(trayPath)
                            .placeholder(R.drawable.placeholder_icon)
                            .into(packViewHolder.trayIcon);


      // The lambdas capture this bind's position; the activity calls notifyDataSetChanged after a
      // removal, which rebinds the rows with current positions.
      packViewHolder.wrapperCard.setOnClickListener((view) -> onPackClick(position, view));
      packViewHolder.removeIcon.setOnClickListener((view) -> onRemoveClick(position, view));

      // Both branches set visibility because row views are recycled and may still show the
      // previous pack's badge.
      if (pack.animatedStickerPack) {
                packViewHolder.animatedIcon.setVisibility(View.VISIBLE);
      } else {
                packViewHolder.animatedIcon.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // View types map one-to-one to layouts; anything other than 3 or 4, in practice 1, gets a pack
    // card.
    if (viewType == 3) {
      View bannerView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_layout, parent, false);
      return new BannerViewHolder(bannerView);
    } else if (viewType == 4) {
      View localAdView =
              LayoutInflater.from(parent.getContext()).inflate(R.layout.local_ad_layout, parent, false);
      return new ImageViewHolder(localAdView);
    } else {
      View itemView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.pack_card_view_layout, parent, false);

      return new PackViewHolder(itemView);
    }
  }

  /**
   * Callbacks receive pack indexes that are already shifted past the header, not adapter
   * positions.
   */
  public interface OnPackActionListener {
    void onPackOpen(int position);
    void onBannerShown(String responseId, ViewGroup bannerContainer);
    void onRemoveRequested(int position);
  }

  /**
   * Looks up the card's child views once per inflated row so that binding does not repeat
   * findViewById.
   */
  public class PackViewHolder extends RecyclerView.ViewHolder {

    CardView wrapperCard;
    ImageView trayIcon;
    ImageView removeIcon;
    ImageView animatedIcon;
    TextView nameLabel;

    PackViewHolder(View itemView) {
      super(itemView);

            wrapperCard = itemView.findViewById(R.id.wrapper_card_view);
            trayIcon = itemView.findViewById(R.id.tray_icon);
            removeIcon = itemView.findViewById(R.id.remove_icon);
            animatedIcon = itemView.findViewById(R.id.is_animated_iv);
            nameLabel = itemView.findViewById(R.id.name_label);
        }
    }
}
