/*
 * Shows a sticker pack as a grid in which adapter position 0 is always an add tile and positions 1
 * onward are stickers, so adapter positions run one ahead of list indexes. Each sticker row loads,
 * with Glide, the file named by its Sticker from the pack's subdirectory. Sticker taps are turned
 * back into list indexes before reaching the StickerListener. The owner edits the list and hands
 * it back through removeSticker, setStickers or updateSticker.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Sticker> stickers;
    private StickerListener listener;
    private String packDir;

    StickerAdapter(Context context, String packDir, List<Sticker> stickers,
                   StickerListener listener) {
        this.packDir = packDir;
        this.context = context;
        this.stickers = stickers;
        this.listener = listener;
    }

    public interface StickerListener {
        void onAddSticker();
        void onStickerSelected(int position);
    }

    /**
     * The position is used exactly as given, with no +1 shift. The range change rebinds rows from
     * there onward, so rows whose index shifted capture fresh click positions.
     */
    public void removeSticker(List<Sticker> stickers, int position) {
        this.stickers = stickers;
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
        // Treats the change as one appended sticker. With 3 stickers the count is 4, and the new
        // row sits at adapter position 3, which equals stickers.size().
        notifyItemInserted(stickers.size());
    }

    public void updateSticker(List<Sticker> stickers, int position) {
        this.stickers = stickers;
        // Adds 1 to turn a list index into an adapter position, so sticker 0 is redrawn at row 1.
        notifyItemChanged(position + 1);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the add tile, so an empty list still shows one row.
        return stickers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AddStickerViewHolder) {
            AddStickerViewHolder addStickerViewHolder = (AddStickerViewHolder) holder;

            addStickerViewHolder.imageView.setImageResource(R.drawable.new_sticker_icon);

            addStickerViewHolder.imageView.setOnClickListener(this::onAddStickerClick);

        } else {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

            // Subtracting 1 skips the add tile. The file name is appended directly to the
            // subdirectory path, with no separator inserted here.
            String fileName = this.stickers.get(position - 1).fileName;
            String subdirPath = new StorageHelper(context).getSubdirectoryPath(packDir);
            String filePath = subdirPath + fileName;

            // Glide's memory cache is bypassed, while the disk cache keeps both source and decoded
            // data.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            Glide.with(context).asBitmap().load(filePath)
                    .apply(options)
                    .placeholder(R.drawable.placeholder_icon)
                    .into(stickerViewHolder.imageView);

            stickerViewHolder.imageView.setOnClickListener(v -> onStickerClick(position, v));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_sticker_item_layout, parent, false);
            return new AddStickerViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_item_layout, parent, false);
        return new StickerViewHolder(view);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        StickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.simple_drawee_view);
        }
    }

    public class AddStickerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        AddStickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.simple_drawee_view);
        }
    }

    private void onAddStickerClick(View v) {
        if (listener != null) {
            listener.onAddSticker();
        }
    }

    private void onStickerClick(int position, View v) {
        if (listener != null) {
            listener.onStickerSelected(position - 1);
        }
    }
}
