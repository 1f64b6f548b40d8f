/*
 * Shows clipart images in a RecyclerView and reports a tapped image's bitmap to a listener. Each
 * bound cell turns its item's file name into a URL through StorageHelper, then loads it with Glide
 * as a Bitmap into a CustomTarget kept on the holder. The bitmap, and the click that passes it on,
 * reach the cell only once loading finishes. Until then the placeholder shows and the cell has no
 * click listener.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

public class ClipartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<ClipartModel> cliparts;

    public interface ClipartClickListener{
        void onClipartSelected(Bitmap clipartBitmap);
    }
    private ClipartClickListener listener;

    private class ClipartViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        /**
         * The load currently tied to this cell, kept so that the next bind can clear it.
         */
        CustomTarget<Bitmap> target;

        public ClipartViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_view);
        }
    }

    ClipartAdapter(Context context, List<ClipartModel> cliparts, ClipartClickListener listener) {
        this.context = context;
        this.cliparts = cliparts;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cliparts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        ClipartViewHolder viewHolder = (ClipartViewHolder) holder;
        // A new StorageHelper is made on every bind, only to turn the item's fileName into a URL.
        StorageHelper helper = new StorageHelper(context);
        String clipartUrl = helper.getClipartUrl(cliparts.get(pos).fileName);

        // A recycled holder's earlier load is cleared, so it cannot land in this cell.
        Glide.with(context).clear(viewHolder.target);
        viewHolder.target = Glide
                .with(context)
                .asBitmap()
                .load(clipartUrl)
                .placeholder(R.drawable.placeholder_icon)
                .into(new CustomTarget<Bitmap>() {
                    private void onImageClicked(Bitmap clipartBitmap, View view) {
                        if(listener != null)
                            listener.onClipartSelected(clipartBitmap);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        viewHolder.imageView.setImageBitmap(resource);
                        // The listener is set only once the bitmap has loaded, so tapping the
                        // placeholder does nothing, and a tap passes on the bitmap shown in this
                        // cell.
                        viewHolder.imageView.setOnClickListener(v -> {
                            onImageClicked(resource, v);
                        });
                    }

                    // A cleared load takes its bitmap and its click listener off the cell.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        viewHolder.imageView.setImageDrawable(placeholder);
                        viewHolder.imageView.setOnClickListener(null);
                    }
                });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false with the parent lets RecyclerView attach the view itself while the
        // parent's layout params still apply.
        View view = inflater.inflate(R.layout.clipart_item_layout, parent, false);

        return new ClipartViewHolder(view);
    }
}
