/*
 * Holds a list row and looks up its banner layout once, when the row is created, so an adapter can
 * fill that layout later without searching again.
 */
package ir.dorrevo.stickersaz;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

public class BannerViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout bannerLayout;

    public BannerViewHolder(View itemView) {
        super(itemView);
        bannerLayout = itemView.findViewById(R.id.standard_banner);
    }

}
