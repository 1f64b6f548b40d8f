/*
 * Shows one sticker image in a title-less dialog with up to four actions: set, copy, edit and
 * remove. The four constructor flags decide which action icons stay visible. Each visible icon
 * closes the dialog and then calls its StickerDetailsListener method: set and copy receive the
 * image path, while edit and remove receive nothing. The close button only dismisses.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class StickerDetailsDialog2 extends Dialog {

    private StickerDetailsListener listener = null;
    private String imagePath;
    /**
     * These flags are fixed at construction and read only in onCreate, so showing a different set
     * of icons needs a new dialog.
     */
    private boolean editable, removable, settable, copyable;

    public interface StickerDetailsListener {
        void onSet(String imagePath);
        void onCopy(String imagePath);
        void onEdit();
        void onRemove();
    }

    public StickerDetailsDialog2(@NonNull Context context, int themeResId , String imagePath,
                                 boolean editable, boolean removable, boolean settable, boolean copyable,
                                 StickerDetailsListener listener) {
        super(context, themeResId);
        this.imagePath = imagePath;
        this.listener = listener;

        this.editable = editable;
        this.removable = removable;
        this.settable = settable;
        this.copyable = copyable;
    }

    private void onEditClick(View v) {
        // Dismissing comes first, so the dialog is already closing when the listener runs, and
        // with a null listener the click only closes it.
        dismiss();
        if (this.listener != null) {
            this.listener.onEdit();
        }
    }

    private void onRemoveClick(View v) {
        dismiss();
        if (this.listener != null) {
            this.listener.onRemove();
        }
    }

    private void onSetClick(View v) {
        dismiss();
        if (this.listener != null) {
            this.listener.onSet(imagePath);
        }
    }

    private void onCopyClick(View v) {
        dismiss();
        if (this.listener != null) {
            this.listener.onCopy(imagePath);
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_sticker_details_dialog_layout);

        ImageView imageView = findViewById(R.id.simple_drawee_view);
        ImageView closeBtn = findViewById(R.id.close_btn);
        ImageView editIcon = findViewById(R.id.edit_icon);
        ImageView removeIcon = findViewById(R.id.remove_icon);
        ImageView setIcon = findViewById(R.id.set_icon);
        ImageView copyIcon = findViewById(R.id.copy_icon);

        // Hidden icons use GONE so they take no layout space. Their click handlers are still
        // attached below, but a gone view cannot be tapped.
        if (!editable) {
            editIcon.setVisibility(View.GONE);
        }

        if (!removable) {
            removeIcon.setVisibility(View.GONE);
        }

        if (!settable) {
            setIcon.setVisibility(View.GONE);
        }

        if (!copyable) {
            copyIcon.setVisibility(View.GONE);
        }

        editIcon.setOnClickListener(this::onEditClick);
        removeIcon.setOnClickListener(this::onRemoveClick);
        setIcon.setOnClickListener(this::onSetClick);
        copyIcon.setOnClickListener(this::onCopyClick);
        closeBtn.setOnClickListener(this::onCloseClick);

        // Glide's memory cache is skipped for this image, so each opening reads it from the disk
        // cache or from the path.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true);

        Glide.with(getContext()).load(this.imagePath)
                .apply(options)
                .placeholder(R.drawable.placeholder_icon)
                .into(imageView);
    }
}
