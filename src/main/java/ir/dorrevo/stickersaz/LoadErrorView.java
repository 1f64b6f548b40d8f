/*
 * Shows a centered error block with a header and body text read from XML attributes, and starts
 * hidden until show is called. setMessages and setMessage replace the texts later from string
 * resources.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadErrorView extends LinearLayout {

    private String bodyText, headerText;

    private TextView headerLabel, bodyLabel;


    public LoadErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }


    private void readAttributes(Context context, AttributeSet attrs) {

        // Runs after the superclass constructor has applied the XML attributes, so the view starts
        // hidden whatever visibility the XML sets.
        setVisibility(GONE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadErrorView, 0, 0);

        try {
            // Index 1 is the header and 0 the body, following the LoadErrorView styleable's order;
            // a missing attribute gives null.
            headerText = a.getString(1);
            bodyText = a.getString(0);

            inflateLayout(context, headerText, bodyText);
        }
        finally {
            // Recycled even when inflation throws.
            a.recycle();
        }

    }

    private void inflateLayout(Context context, String headerText, String bodyText) {

        setGravity(Gravity.CENTER);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated block is added as the only child, centered by the gravity set above.
        View view = layoutInflater.inflate(R.layout.error_view_layout, null);

        headerLabel = view.findViewById(R.id.header_label);
        bodyLabel = view.findViewById(R.id.body_label);
        ImageView iconView = view.findViewById(R.id.icon_iv);

        headerLabel.setText(headerText);
        bodyLabel.setText(bodyText);

        addView(view);

    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Relies on the labels set up in the constructor; both ids must name string resources.
     */
    public void setMessages(int headerId, int bodyId) {
        headerLabel.setText(getContext().getString(headerId));
        bodyLabel.setText(getContext().getString(bodyId));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setMessage(int headerId) {
        headerLabel.setText(getContext().getString(headerId));
    }
}
