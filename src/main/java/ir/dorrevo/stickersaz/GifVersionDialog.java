/*
 * A themed dialog shows the image at imagePath twice, once in a normal view and once in a
 * center-crop view, so the user can choose between the two by tapping one. A tap on either preview
 * closes the dialog and then reports the choice to the listener given to the constructor: true
 * means center crop and false means normal. Glide loads both previews with the same options in
 * onCreate, and shows a placeholder icon until each image is ready.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GifVersionDialog extends Dialog {

    /**
     * May be null; both click handlers check it before they call it, so the dialog still closes
     * when no listener was given.
     */
    private GifDialogListener listener = null;

    private String imagePath;

    public GifVersionDialog(Context context, int theme, String imagePath, GifDialogListener listener) {
        super(context, theme);
        this.imagePath = imagePath;
        this.listener = listener;
    }

    private void onNormalClicked(View view) {
        // The dialog closes before the listener runs, so the listener can open another dialog or
        // screen without this one still on top.
        dismiss();
        if (listener != null) {
            listener.onChoice(false);
        }
    }

    private void onCenterCropClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onChoice(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_version_dialog_layout);

        ImageView normalImg = findViewById(R.id.normal_image);
        ImageView centerImg = findViewById(R.id.center_crop_image);
        normalImg.setOnClickListener(v -> onNormalClicked(v));
        centerImg.setOnClickListener(v -> onCenterCropClicked(v));

        // Both previews use this one options object: results are kept in the disk cache but are
        // not kept in memory.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true);

        Glide.with(getContext()).load(imagePath).apply(options).placeholder(R.drawable.placeholder_icon).into(normalImg);
        Glide.with(getContext()).load(imagePath).apply(options).placeholder(R.drawable.placeholder_icon).into(centerImg);
    }

    public interface GifDialogListener {
        void onChoice(boolean centerCrop);
    }

}
