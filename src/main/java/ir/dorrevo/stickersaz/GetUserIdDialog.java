/*
 * Title-less dialog built from an instruction layout. Its open button dismisses it and then opens
 * a fixed Telegram domain through StorageHelper, while the close image only dismisses it.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class GetUserIdDialog extends Dialog {
    /**
     * StorageHelper is built from this context on each open-bot click.
     */
    private Context context;


    public GetUserIdDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    private void onOpenBotClick(View v){
        // The dialog is dismissed first, so it is already gone when the Telegram domain opens.
        dismiss();
        new StorageHelper(context).openTelegramDomain("ExampleHelperRobot");
    }

    private void onCloseClick(View v){
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature has to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.get_telegram_user_id_instruction_dialog_layout);
        ImageView closeBtn = findViewById(R.id.close_btn);
        Button openBotBtn = findViewById(R.id.open_bot_btn);
        openBotBtn.setOnClickListener(this::onOpenBotClick);
        closeBtn.setOnClickListener(this::onCloseClick);
    }
}
