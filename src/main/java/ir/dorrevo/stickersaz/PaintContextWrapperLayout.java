/*
 * A RelativeLayout with a checkerboard background that measures itself square.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import top.defaults.checkerboarddrawable.CheckerboardDrawable;

public class PaintContextWrapperLayout extends RelativeLayout {
    public PaintContextWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    private void applyBackground() {
        setBackground(CheckerboardDrawable.create());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The packed MeasureSpec ints are compared, so with equal modes the smaller size wins, and
        // that one spec is used for both sides. Example: exactly 1080 wide and 1500 tall measures
        // 1080 by 1080.
        if (widthMeasureSpec >= heightMeasureSpec) {
            widthMeasureSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
