/*
 * Lists CacheEntry items as thumbnails in a RecyclerView, using one layout for every row. Binding
 * loads each entry's path with Glide and adds a duration label for entries that are not GIFs. Taps
 * go to a GalleryListener with the bound position.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<CacheEntry> items;
    private GalleryListener listener;

    public GalleryAdapter(Context context, List<CacheEntry> items, GalleryListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Splits milliseconds into hours, leftover minutes and leftover seconds, and shows the hour
     * part only when it is nonzero. For 3,725,000 ms: hour is 1, min is 62−60 = 2 and sec is
     * 3725−3720 = 5, giving "01:02:05". 65,000 ms gives "01:05".
     */
    private String formatDuration(long duration) {
        long hour = TimeUnit.MILLISECONDS.toHours(duration);
        // Each conversion truncates, so leftover milliseconds are dropped: 59,999 ms shows as
        // "00:59".
        long min = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hour);
        long sec = TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        if (hour > 0) {
            // With Locale.getDefault(), %d prints the default locale's digits, which can differ
            // from ASCII digits.
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        }
    }

    public interface GalleryListener {
        void onItemSelected(int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;

        // The thumbnail loads from the entry's path and shows placeholder_icon until then.
        CacheEntry file = items.get(position);

        Glide.with(context).asBitmap().load(file.path)
                .placeholder(R.drawable.placeholder_icon)
                .into(galleryViewHolder.thumbnail);

        // The lambda captures this bind's position, which goes straight to onItemSelected as an
        // index into items.
        galleryViewHolder.thumbnail.setOnClickListener(v -> onItemClick(position, v));
        // The duration label is shown only when isGif is false. It displays the duration field
        // read as milliseconds.
        if (!file.isGif) {
            // This branch only ever makes the label visible. Any hidden state it starts in comes
            // from gallery_item_layout.
            galleryViewHolder.durationLabel.setVisibility(View.VISIBLE);
            String duration = formatDuration(file.duration);
            galleryViewHolder.durationLabel.setText(duration);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_item_layout, parent, false);
        return new GalleryViewHolder(view);
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView durationLabel;

        GalleryViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.image_view);
            durationLabel = itemView.findViewById(R.id.duration_label);
        }
    }

    private void onItemClick(int position, View v) {
        if (this.listener != null) {
            listener.onItemSelected(position);
        }
    }
}
