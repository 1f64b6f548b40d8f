/*
 * Shows two fixed cards in a RecyclerView, each an icon with a title, and reports which card was
 * tapped to the listener given at construction. The card content comes from two parallel resource
 * arrays indexed by adapter position. onCreateViewHolder inflates the card layout, and
 * onBindViewHolder fills it and routes the click through onCardClicked.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class FavoriteCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parallel to titleResIds: entry i of each belongs to card i. This array's length sets the
     * item count, so both arrays must grow together.
     */
    private int[] iconResIds = {
            R.drawable.favorite_fragment_ic_like,
            R.drawable.favorite_fragment_ic_emoticon,
    };

    private int[] titleResIds = {
            R.string.liked_packs,
            R.string.sent_to_sticker_world,
    };

    private OnCardClickListener listener;

    FavoriteCardAdapter(@NonNull Activity activity,
                        @NonNull OnCardClickListener listener) {
        this.listener = listener;
    }

    private void onCardClicked(int position, View view) {
        if (listener != null) {
            listener.onCardClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return iconResIds.length;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CardViewHolder) {
            CardViewHolder cardViewHolder = (CardViewHolder) holder;

            cardViewHolder.label.setText(titleResIds[position]);
            cardViewHolder.icon.setImageResource(iconResIds[position]);
            // The lambda captures the bound position, so a tap on the first card reports 0 and a
            // tap on the second reports 1.
            cardViewHolder.wrapper.setOnClickListener(view -> onCardClicked(position, view));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view to its parent itself.
        View view = layoutInflater.inflate(R.layout.favorite_card_view_layout, parent, false);

        return new CardViewHolder(view);
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        CardView wrapper;
        ImageView icon;
        TextView label;

        CardViewHolder(@NonNull View itemView) {
            super(itemView);

            wrapper = itemView.findViewById(R.id.wrapper_card_view);
            icon = itemView.findViewById(R.id.icon_iv);
            label = itemView.findViewById(R.id.name_label);
        }
    }

    public interface OnCardClickListener {
        void onCardClick(int position);
    }
}
