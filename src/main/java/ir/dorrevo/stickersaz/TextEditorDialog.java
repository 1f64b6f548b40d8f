/*
 * Bottom-anchored dialog with a text field whose contents are handed to a listener when the done
 * button is tapped.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Objects;

public class TextEditorDialog extends Dialog {

    /**
     * Optional; with no listener set, tapping done does nothing.
     */
    private OnTextDoneListener listener = null;
    private EditText input;

    TextEditorDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sends the raw text, untrimmed and possibly empty, and does not dismiss the dialog.
     */
    private void onDoneClicked(View view) {
        String text = input.getText().toString();

        if (listener != null) {
            listener.onTextSubmitted(text);
        }
    }

    private void applyBottomGravity() {
        Window window = getWindow();
        // Fails fast with NullPointerException if the dialog has no window.
        Objects.requireNonNull(window);
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(windowLayoutParams);
    }

    void setListener(OnTextDoneListener listener) {
        this.listener = listener;
    }

    /**
     * input is assigned in onCreate, so this works only once the dialog has been created, for
     * example after show().
     */
    public void setText(CharSequence charSequence) {
        input.setText(charSequence);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_editor_dialog_layout);

        // Moves the window to the bottom edge of the screen, and runs again on every creation.
        applyBottomGravity();
        input = findViewById(R.id.text_edit_text);
        TextView doneBtn = findViewById(R.id.done_button);
        doneBtn.setOnClickListener(this::onDoneClicked);
    }

    public interface OnTextDoneListener {
        void onTextSubmitted(String text);
    }
}
