/*
 * Measures itself square by passing the smaller of the two incoming measure specs as both width
 * and height.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ItemWrapperLayout extends RelativeLayout {


    public ItemWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The comparison uses the packed specs, mode bits included.
        widthMeasureSpec = widthMeasureSpec >= heightMeasureSpec ? heightMeasureSpec : widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    }

}
