/*
 * Bottom sheet with four pack actions: share, add to WhatsApp, add to Telegram and send to sticker
 * world. Each tap closes the sheet and calls the matching listener method. The Telegram and
 * sticker world buttons are made visible only when the constructor's flags ask for it; otherwise
 * they keep the visibility their layout gives them.
 */
package ir.dorrevo.stickersaz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PackOptionsBottomSheet extends BottomSheetDialogFragment {

    /**
     * May be null, either when none was passed or after the fragment is recreated, so every
     * handler checks it.
     */
    private PackOptionsListener listener;
    private boolean showTelegramOption;
    private boolean showStickerWorldOption;

    public interface PackOptionsListener{
        void onShare();
        void onAddToWhatsApp();
        void onSendToStickerWorld();
        void onAddToTelegram();
    }

    /**
     * Android rebuilds fragments through this constructor, which leaves listener null and both
     * flags false; the null checks in the handlers cover that case.
     */
    public PackOptionsBottomSheet() {
        // Required empty public constructor
    }

    /**
     * Stores the listener and the Telegram and sticker world flags, which onCreateView reads.
     */
    public PackOptionsBottomSheet(boolean showTelegramOption, boolean showStickerWorldOption, boolean showAddToWhatsApp, PackOptionsListener listener) {
        this.listener = listener;
        this.showTelegramOption = showTelegramOption;
        this.showStickerWorldOption = showStickerWorldOption;
    }

    /**
     * Every click handler calls dismiss() first. It then notifies the listener only if one was set.
     */
    private void onStickerWorldClicked(View v) {
        dismiss();
        if(listener != null) {
            listener.onSendToStickerWorld();
        }
    }

    private void onWhatsAppClicked(View v) {
        dismiss();
        if(listener != null) {
            listener.onAddToWhatsApp();
        }
    }

    private void onTelegramClicked(View v) {
        dismiss();
        if(listener != null) {
            listener.onAddToTelegram();
        }
    }

    private void onShareClicked(View v) {
        dismiss();
        if(listener != null) {
            listener.onShare();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pack_options_bottom_sheet, container, false);

        // get references to views
        ImageView stickerWorldBtn = view.findViewById(R.id.send_to_sticker_world_iv);
        ImageView whatsappBtn = view.findViewById(R.id.add_to_whatsapp_iv);
        ImageView telegramBtn = view.findViewById(R.id.add_to_telegram_iv);
        ImageView shareBtn = view.findViewById(R.id.share_iv);

        // attach click listeners to views
        stickerWorldBtn.setOnClickListener(v -> onStickerWorldClicked(v));
        whatsappBtn.setOnClickListener(v -> onWhatsAppClicked(v));
        telegramBtn.setOnClickListener(v -> onTelegramClicked(v));
        shareBtn.setOnClickListener(v -> onShareClicked(v));

        // show hidden buttons
        if(showStickerWorldOption)
            stickerWorldBtn.setVisibility(View.VISIBLE);
        // As with the sticker world check above, a false flag changes nothing and leaves the
        // layout's visibility in place.
        if(showTelegramOption)
            telegramBtn.setVisibility(View.VISIBLE);

        return view;
    }
}
