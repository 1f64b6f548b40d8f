/*
 * Dialog that previews one sticker image from a URL and offers two actions: passing that URL to
 * the listener, or closing the dialog.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

public class StickerDetailsDialog extends Dialog {

    private OnWhatsAppListener listener;

    private String imageUrl;

    public StickerDetailsDialog(@NonNull Context context, int themeResId, String imageUrl, OnWhatsAppListener listener) {
        super(context, themeResId);
        this.imageUrl = imageUrl;
        this.listener = listener;
    }

    /**
     * The dialog stays open after the listener is called; only the close button dismisses it here.
     */
    private void onWhatsAppClicked(View view) {
        if(listener != null) {
            listener.onWhatsAppSelected(imageUrl);
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sticker_details_dialog_layout);

        // These views exist only after setContentView, so the lookups and click wiring cannot move
        // above it.
        ImageView imageView = findViewById(R.id.sticker_preview_image_view);
        ImageView closeBtn = findViewById(R.id.close_btn);
        LinearLayout whatsappLayout = findViewById(R.id.whatsapp_only_btn);

        whatsappLayout.setOnClickListener(this::onWhatsAppClicked);
        closeBtn.setOnClickListener(this::onCloseClicked);

        // Glide shows the placeholder drawable until the image at imageUrl has loaded into the
        // preview.
        Glide.with(getContext()).load(imageUrl).placeholder(R.drawable.placeholder_icon).into(imageView);
    }

    public interface OnWhatsAppListener {
        void onWhatsAppSelected(String imageUrl);
    }
}
