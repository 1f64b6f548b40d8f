/*
 * Drives the magic pack grid: a header with name fields and buttons, an optional ad row, and one
 * preview per template sticker showing its caption over the raw image. headerCount is 1 or 2 and
 * offsets every sticker row, so the sticker index is position - headerCount. Accepted names and
 * color changes update the preview state and redraw only the sticker rows. Results go back to the
 * activity through StickerListener. The ad row either requests a remote banner or loads a local
 * GIF from storage.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.File;
import java.util.List;

/**
 * Position 0 is the name and color header. When showHeaderAd is true, position 1 is an ad. After
 * those comes one row per sticker.
 */
public class MagicStickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Becomes 2 in the constructor when showHeaderAd is true; with an ad row, position 5 shows
     * stickers.get(3).
     */
    private int headerCount = 1;
    private Activity activity;
    private StorageHelper storage;

    private String packFolder;
    private String packType;
    private List<MagicPackStickerModel> stickers;
    private StickerListener listener;
    private boolean showHeaderAd;
    private boolean useLocalAd;
    private boolean hasValidName;
    private String adImageUrl;
    private String linkUrl;

    /**
     * Preview text style; textSize goes to TextView.setTextSize, which uses sp units.
     */
    private int textColor = Color.BLACK;
    private int textSize = 15;

    /**
     * Start empty, so captions show empty substitutions until a submission is accepted.
     */
    private String previewBoyName = "";
    private String previewGirlName = "";


    MagicStickerListAdapter(Activity activity, String packFolder, List<MagicPackStickerModel> stickers, String packType, boolean showHeaderAd, boolean useLocalAd, String adImageUrl, String linkUrl, StickerListener listener) {
        this.activity = activity;
        this.storage = new StorageHelper(activity);
        this.packFolder = packFolder;
        this.packType = packType;
        this.stickers = stickers;
        this.listener = listener;
        this.showHeaderAd = showHeaderAd;
        this.useLocalAd = useLocalAd;
        this.adImageUrl = adImageUrl;
        this.linkUrl = linkUrl;
        if (showHeaderAd)
            headerCount = 2;
    }

    /**
     * Opens linkUrl with an ACTION_VIEW intent from the hosting activity.
     */
    private void openLink(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        activity.startActivity(browserIntent);
    }

    /**
     * Reads both fields whether they are shown or not. The listener is told on every press, with
     * the last accepted names when the submission is rejected.
     */
    private void onNameSubmit(HeaderViewHolder holder, View view) {
        String boyName = holder.boyNameField.getText().toString();
        String girlName = holder.girlNameField.getText().toString();
        switch (packType) {
            case "boy":
                hasValidName = !boyName.isEmpty();

            case "girl":
                hasValidName = !girlName.isEmpty();
        }
        // Any entered name counts as valid
        hasValidName = true;
        // For example, both fields empty gives false, while a boy name "A" with an empty girl name
        // gives true.
        if(boyName.isEmpty() && girlName.isEmpty()){
            hasValidName = false;
        }

        if (hasValidName) {
            previewBoyName = boyName;
            previewGirlName = girlName;
            // The range starts after the header rows and covers stickers.size() rows, so the
            // header's EditTexts are not rebound.
            notifyItemRangeChanged(headerCount, stickers.size());
        }
        if (listener != null) {
            listener.onNamesChanged(previewBoyName, previewGirlName, hasValidName);
        }
    }

    private void onColorClick(View view) {
        if (listener != null) {
            listener.onColorRequested();
        }
    }

    /**
     * Redraws the sticker rows only; header and ad rows keep their views.
     */
    public void setTextColor(int color) {
        textColor = color;
        notifyItemRangeChanged(headerCount, stickers.size());
    }

    @Override
    public int getItemCount() {
        // Sticker rows plus 1 or 2 header rows.
        return stickers.size() + headerCount;
    }

    /**
     * View types are 2 for the header, 3 for a banner ad, 4 for an image ad and 1 for a sticker.
     * When showHeaderAd is false, position 1 falls through to the sticker type.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return 2;
            case 1:
                if (showHeaderAd) {
                    if (useLocalAd)
                        return 4;
                    else
                        return 3;
                }

            default:
                return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            // A new banner is requested each time this row is bound.
            TapsellPlus.requestStandardBannerAd(activity, activity.getString(R.string.tapsell_zone_id), TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
                @Override
                public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                    super.response(tapsellPlusAdModel);
                    // This response id is what the activity later passes when destroying the
                    // banner.
                    String responseId = tapsellPlusAdModel.getResponseId();
                    TapsellPlus.showStandardBannerAd(activity, responseId, bannerViewHolder.bannerLayout, new AdShowListener() {
                        @Override
                        public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                            super.onError(tapsellPlusErrorModel);
                        }

                        @Override
                        public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                            super.onOpened(tapsellPlusAdModel);
                            // The activity learns of the banner only once it has opened.
                            if (listener != null) {
                                listener.onBannerShown(responseId, bannerViewHolder.bannerLayout);
                            }
                        }
                    });
                }

                @Override
                public void error(String s) {

                }
            });

        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

            // The ad address comes from storage.getAdUrl and is loaded as a GIF with a
            // placeholder; tapping the image opens linkUrl.
            String adUrl = storage.getAdUrl(adImageUrl);
            Glide.with(activity).asGif().load(adUrl).
                    placeholder(R.drawable.ad_placeholder).
                    into(imageViewHolder.bannerImage);

            imageViewHolder.bannerImage.setOnClickListener(this::openLink);

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Shows only the name fields the pack type uses; types other than "boy" and "girl"
            // show both.
            switch (packType) {
                case "boy":
                    headerViewHolder.boyNameField.setVisibility(View.VISIBLE);
                    headerViewHolder.girlNameField.setVisibility(View.GONE);
                    break;

                case "girl":
                    headerViewHolder.boyNameField.setVisibility(View.GONE);
                    headerViewHolder.girlNameField.setVisibility(View.VISIBLE);
                    break;

                default:
                    headerViewHolder.boyNameField.setVisibility(View.VISIBLE);
                    headerViewHolder.girlNameField.setVisibility(View.VISIBLE);
            }
            // The click handlers are set on each bind so they refer to the holder currently shown.
            headerViewHolder.changeNameButton.setOnClickListener(view -> onNameSubmit(headerViewHolder, view));
            headerViewHolder.colorButton.setOnClickListener(this::onColorClick);
        } else {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

            String caption;
            // Uses the same caption rule as the activity's save, so the preview matches the saved
            // files.
            switch (packType) {
                case "boy":
                    caption = String.format(stickers.get(position - headerCount).caption, previewBoyName);
                    break;
                case "girl":
                    caption = String.format(stickers.get(position - headerCount).caption, previewGirlName);
                    break;
                default:
                    caption = String.format(stickers.get(position - headerCount).caption, previewBoyName, previewGirlName);
                    break;
            }

            stickerViewHolder.captionLabel.setText(caption);
            stickerViewHolder.captionLabel.setTextColor(textColor);
            stickerViewHolder.captionLabel.setTextSize(textSize);

            // Same source path the activity renders from: "<packFolder>/<fileName>.png" under the
            // raw sticker folder.
            String folderPath = new StorageHelper(activity).getStickerSazPath("stuff/rawSticker/" + packFolder, false);
            File imageFile = new File(folderPath, stickers.get(position - headerCount).fileName + ".png");

            Glide.with(activity).load(imageFile).
                    placeholder(R.drawable.placeholder_icon).
                    into(stickerViewHolder.stickerImage);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 3 maps to the banner layout, 4 to the local ad, 2 to the header, and any other type
        // to a sticker row.
        if (viewType == 3) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_layout, parent, false);
            return new BannerViewHolder(rowItem);
        } else if (viewType == 4) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_ad_layout, parent, false);
            return new ImageViewHolder(rowItem);
        } else if (viewType == 2) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.magic_pack_header_layout, parent, false);
            return new HeaderViewHolder(rowItem);
        } else {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.magic_sticker_item_layout, parent, false);
            return new StickerViewHolder(rowItem);
        }
    }

    /**
     * Holds the two name fields and the submit and color buttons; onBindViewHolder sets visibility
     * and click handlers.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        EditText boyNameField;
        EditText girlNameField;
        Button changeNameButton;
        Button colorButton;

        public HeaderViewHolder(View view) {
            super(view);
            boyNameField = view.findViewById(R.id.boy_name_et);
            girlNameField = view.findViewById(R.id.girl_name_et);
            colorButton = view.findViewById(R.id.change_color_btn);
            changeNameButton = view.findViewById(R.id.change_name_btn);
        }
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {

        TextView captionLabel;
        ImageView stickerImage;

        public StickerViewHolder(View view) {
            super(view);
            captionLabel = view.findViewById(R.id.caption_label);
            stickerImage = view.findViewById(R.id.sticker_iv);
        }
    }

    /**
     * Called from the header's click handlers and from the banner's opened callback; each call is
     * skipped when the listener is null.
     */
    public interface StickerListener {
        void onNamesChanged(String boyName, String girlName, boolean hasValidName);

        void onBannerShown(String bannerAdId, ViewGroup adContainer);

        void onColorRequested();
    }

}
