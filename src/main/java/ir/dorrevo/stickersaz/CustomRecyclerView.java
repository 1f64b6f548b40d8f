/*
 * Reads android:columnWidth once in the constructor and, on each measure, sets the grid span count
 * to the measured width divided by that width. Without the attribute, the grid stays at one
 * column.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a grid layout whose span count follows the android:columnWidth attribute.
 */
public class CustomRecyclerView extends RecyclerView {

    private int columnWidth;
    private GridLayoutManager gridLayoutManager;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColumnWidth(context, attrs);
    }

    private void applyColumnWidth(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attributes = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attributes);
            // -1 when the attribute is missing, and 0 when attrs is null; either way onMeasure
            // leaves the span count alone.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        gridLayoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(gridLayoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // For example, 1080 px measured with a 300 px column width gives 3 columns; a width
            // narrower than one column still gives 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            Log.d("=============", "" + columnWidth);
            Log.d("=============", "" + spanCount);
            gridLayoutManager.setSpanCount(spanCount);
        }
    }
}
