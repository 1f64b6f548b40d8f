/*
 * Holds a list row whose standard_banner view is looked up once, as an ImageView, when the row is
 * created, ready for the adapter to fill.
 */
package ir.dorrevo.stickersaz;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    ImageView bannerImage;

    ImageViewHolder(View itemView) {
        super(itemView);
        bannerImage = itemView.findViewById(R.id.standard_banner);
    }

}
