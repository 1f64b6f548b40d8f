/*
 * Non-cancelable progress dialog with a transparent window and one text label. The label shows the
 * preparing string when created, and it can be changed or hidden.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DownloadProgressDialog extends Dialog implements
        android.view.View.OnClickListener {

    private TextView progressLabel;
    /**
     * Set only by the three-argument constructor and read once, in onCreate.
     */
    private boolean hideLabel = false;

    /**
     * The background is fully transparent. The dialog is not cancelable, so the caller must
     * dismiss it.
     */
    public DownloadProgressDialog(Context context, int theme) {
        super(context, theme);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /**
     * Same as the two-argument constructor, except that when hideLabel is true the label is taken
     * out of the layout.
     */
    public DownloadProgressDialog(Context context, int theme, boolean hideLabel) {
        super(context, theme);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        this.hideLabel = hideLabel;
    }

    /**
     * Works only after the dialog is shown: progressLabel is null until onCreate runs, so an
     * earlier call throws NullPointerException.
     */
    public void setLabel(String labelStr) {
        progressLabel.setText(labelStr);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress_dialog_layout);

        progressLabel = findViewById(R.id.progress_label);
        if(hideLabel)
            progressLabel.setVisibility(View.GONE);
        progressLabel.setText(getContext().getString(R.string.preparing));
    }
}
