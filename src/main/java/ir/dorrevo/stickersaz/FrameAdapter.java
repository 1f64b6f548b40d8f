/*
 * Drives a RecyclerView of animation frames held as FrameItem objects and picks each row's layout
 * from the item's type: type 1 becomes an add-frame tile, and any other value becomes a full frame
 * card. Each card loads its picture path through Glide and wires insert, edit, delete and move
 * buttons, which forward the bound position to a FrameListener. The adapter never edits the list
 * itself; the owner changes its list and passes it back through updateFrames.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<FrameItem> frames;
    private FrameListener listener;

    FrameAdapter(Activity activity, List<FrameItem> frames, FrameListener listener) {
        this.activity = activity;
        this.frames = frames;
        this.listener = listener;
    }

    /**
     * Every callback receives the adapter position captured when the row was bound, not a position
     * read at click time.
     */
    public interface FrameListener {
        void onInsert(int position);

        void onEdit(int position);

        void onDelete(int position);

        void onMoveLeft(int position);

        void onMoveRight(int position);
    }

    /**
     * Only the given position is redrawn. Rows elsewhere keep their old binding and captured click
     * positions unless the owner sends its own notifications.
     */
    public void updateFrames(List<FrameItem> frames, int position) {
        this.frames = frames;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    @Override
    public int getItemViewType(int position) {
        FrameItem item = this.frames.get(position);
        return item.type;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof AddFrameViewHolder) {
            ((AddFrameViewHolder) holder).imageView
                    .setOnClickListener(v -> onAddFrameClick(position, v));

        } else {
            FrameViewHolder frameViewHolder = (FrameViewHolder) holder;

            // The label shows the zero-based position, so the first frame reads 0.
            frameViewHolder.frameNoLabel.setText(String.valueOf(position));

            // Glide's memory cache is skipped for frames, while DiskCacheStrategy.ALL stores both
            // the source and the decoded result on disk.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            // Until the bitmap loads, the blank_frame drawable is shown in the card.
            Glide.with(this.activity).asBitmap().load(this.frames.get(position).path)
                    .apply(options)
                    .placeholder(R.drawable.blank_frame)
                    .into(frameViewHolder.contentImage);

            frameViewHolder.insertView.setOnClickListener(v -> onInsertClick(position, v));

            frameViewHolder.editView.setOnClickListener(v -> onEditClick(position, v));

            frameViewHolder.deleteView.setOnClickListener(v -> onDeleteClick(position, v));

            frameViewHolder.moveLeftButton.setOnClickListener(v -> onMoveLeftClick(position, v));

            frameViewHolder.moveRightButton.setOnClickListener(v -> onMoveRightClick(position, v));
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only type 1 gets the add-frame layout; any other value, including 0 or an unknown type,
        // falls through to the frame card.
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.add_frame_layout,
                    parent, false);
            return new AddFrameViewHolder(view);
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.frame_layout, parent, false);
        return new FrameViewHolder(view);
    }

    /**
     * Holds the card's views, found once at creation, so each bind only sets content and
     * listeners.
     */
    public class FrameViewHolder extends RecyclerView.ViewHolder {

        ImageView contentImage, insertView, editView, deleteView;
        TextView frameNoLabel;
        ImageButton moveLeftButton, moveRightButton;

        FrameViewHolder(View itemView) {
            super(itemView);
            contentImage = itemView.findViewById(R.id.frame_content_iv);
            insertView = itemView.findViewById(R.id.add_frame_iv);
            editView = itemView.findViewById(R.id.edit_iv);
            deleteView = itemView.findViewById(R.id.delete_iv);
            frameNoLabel = itemView.findViewById(R.id.frame_no_label);
            moveLeftButton = itemView.findViewById(R.id.move_to_left_btn);
            moveRightButton = itemView.findViewById(R.id.move_to_right_btn);
        }
    }

    public class AddFrameViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        AddFrameViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.add_frame_iv);
        }
    }

    /**
     * The add tile and a card's insert icon both call onInsert, so the listener can only tell them
     * apart by the item at that position.
     */
    private void onAddFrameClick(int position, View v) {
        if (listener != null) {
            listener.onInsert(position);
        }
    }

    private void onInsertClick(int position, View v) {
        if (listener != null) {
            listener.onInsert(position);
        }
    }

    private void onEditClick(int position, View v) {
        if (listener != null) {
            listener.onEdit(position);
        }
    }

    private void onDeleteClick(int position, View v) {
        if (listener != null) {
            listener.onDelete(position);
        }
    }

    private void onMoveLeftClick(int position, View v) {
        if (listener != null) {
            listener.onMoveLeft(position);
        }
    }

    private void onMoveRightClick(int position, View v) {
        if (listener != null) {
            listener.onMoveRight(position);
        }
    }
}
